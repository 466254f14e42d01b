/*
 * Runs AudioRecorder under Robolectric shadows and checks it through what it visibly does: the WAV
 * file it writes from a shadowed microphone, the play state of its AudioTrack, its tone samples,
 * and the messages logged under the Unity tag. waitUntil polls for work done on other threads.
 * After each test the recorder's emitThread is interrupted so it does not outlive the test.
 */
package com.tordenex.cardboarddataaudiorecorderlib;

import static android.media.AudioTrack.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.media.AudioTrack;
import java.io.File;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import javax.sound.sampled.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    AudioRecorder recorder = new AudioRecorder();

    @After
    public void stopEmitter() {
        recorder.emitThread.interrupt();
    }

    static void waitUntil(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for at most 500 tries, about 5 seconds, then fails if the condition
        // still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static List<String> unityLogs() {
        // Keeps only the message text, in logging order, so tests can compare exact lists.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void backEndRecordWritesMicrophoneToWavAndIgnoresSecondCall() throws Exception {
        byte[] sound = new byte[8000];
        new Random().nextBytes(sound);
        UnityExample.Microphone microphone = new UnityExample.Microphone(sound);
        ShadowAudioRecord.setSource(microphone);
        File wav = File.createTempFile("mic", ".wav");
        recorder.backEndRecord(wav.getPath(), 500);
        // This call comes while the first recording is still running, and the test expects it to
        // be ignored, so no second file may appear.
        recorder.backEndRecord(wav + "2", 500);
        // An empty microphone means all 8000 bytes have been read. Idling the main looper for the
        // 500 ms duration then lets the recorder's scheduled work run before the file is checked.
        waitUntil(() -> microphone.available() == 0);
        ShadowLooper.idleMainLooper(500);

        assertFalse(new File(wav + "2").exists());
        AudioInputStream in = AudioSystem.getAudioInputStream(wav);
        // Expects 44100 Hz, 16-bit, two channels, signed and little-endian, with the audio
        // matching the random input byte for byte.
        assertEquals(new AudioFormat(44100, 16, 2, true, false).toString(), in.getFormat().toString());
        assertArrayEquals(sound, in.readAllBytes());
    }

    @Test
    public void backEndRecordToUnwritableFileLogs() {
        recorder.backEndRecord("/no/such/folder/a.wav", 100);
        ShadowLooper.idleMainLooper(100);
        assertTrue(unityLogs().get(0).startsWith("Log: Cardboard Cannot write"));
    }

    @Test
    public void activeSensingTurnsToneOnThenOff() throws Exception {
        // The track is fetched before the first call, so both calls are checked against this one
        // object.
        AudioTrack track = ReflectionHelpers.getField(recorder, "audioTrack");
        recorder.activeSensing();
        waitUntil(() -> track.getPlayState() == PLAYSTATE_PLAYING);
        recorder.activeSensing();
        waitUntil(() -> track.getPlayState() == PLAYSTATE_STOPPED);
        assertEquals(asList("Log: Cardboard Sound emission started.", "Log: Cardboard Sound emission stopped."), unityLogs());
    }

    @Test
    public void toneInShortGivesSineAt44100Hz() {
        // 100 samples a period
        short[] tone = AudioRecorder.toneInShort(441, 0.01);
        // At 44100 samples per second, 0.01 s gives 441 samples, and with a 100-sample period
        // sample 25 is the positive peak and sample 75 the negative one.
        assertEquals(441, tone.length);
        assertEquals(asList(0, 32767, -32767), asList((int) tone[0], (int) tone[25], (int) tone[75]));
    }

    @Test
    public void logWritesUnderUnityTag() {
        Logger.Log("hi");
        assertEquals(asList("Log: Cardboard hi"), unityLogs());
    }

    @Test
    public void unityCallChecks() {
        recorder.testMethod();
        recorder.testMethodPara("x");
        // The two calls log with different prefixes, and the exact strings are expected.
        assertEquals(asList("testMethod: Yeah! I was called!", "Cardboard testMethodPara: Yeah! I was called with x"), unityLogs());
        assertEquals(520, recorder.testMethodReturn());
    }
}
