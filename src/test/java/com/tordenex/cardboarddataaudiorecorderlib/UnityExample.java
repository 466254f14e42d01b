/*
 * Drives AudioRecorder the way a host would. A file of raw bytes serves as the microphone, and the
 * output path and duration come from system properties. Logs go to standard output, the tone is
 * switched on and then off, and a recording runs for the given milliseconds before the output size
 * is printed.
 */
package com.tordenex.cardboarddataaudiorecorderlib;

import java.io.*;
import java.nio.file.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

// Stands in for Unity, which loads this library and calls AudioRecorder by name.
// mvn -q test -Dtest=UnityExample -Dmic=IN.raw -Dwav=OUT.wav -Dms=MS
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    // The microphone: gives its sound once, then nothing
    static class Microphone extends ByteArrayInputStream implements ShadowAudioRecord.AudioRecordSource {
        Microphone(byte[] sound) {
            super(sound);
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            // Once the sound is used up, read gives -1, and returning 0 reports an empty read
            // instead of an error code.
            return Math.max(read(data, offset, size), 0);
        }
    }

    @Test
    public void run() throws Exception {
        ShadowAudioRecord.setSource(new Microphone(Files.readAllBytes(Paths.get(System.getProperty("mic")))));
        ShadowLog.stream = System.out;
        String wav = System.getProperty("wav");
        int ms = Integer.parseInt(System.getProperty("ms"));

        AudioRecorder recorder = new AudioRecorder();
        recorder.testMethod();
        System.out.println(recorder.testMethodReturn());
        recorder.testMethodPara("Unity");
        recorder.activeSensing();
        recorder.activeSensing();
        recorder.backEndRecord(wav, ms);
        // Sleeping lets the recording thread take in input, and idling the looper for the same
        // time lets work the recorder scheduled on the main looper run.
        Thread.sleep(ms);
        ShadowLooper.idleMainLooper(ms);
        System.out.println(wav + ": " + new File(wav).length() + " bytes");
        // Interrupted so the emitter thread stops when the run ends.
        recorder.emitThread.interrupt();
    }
}
