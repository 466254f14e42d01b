/*
 * Records stereo 44100 Hz WAV audio for a set time and, separately, turns a streamed 20 kHz mono
 * sine tone on and off. The constructor builds the playback track and starts a background thread
 * that polls the shared isPlaying flag, starting and feeding the track while the flag is set and
 * stopping it otherwise. activeSensing flips that flag. backEndRecord starts the WavRecorder only
 * when its status is false, then posts a delayed stop.
 */
package com.tordenex.cardboarddataaudiorecorderlib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

public class AudioRecorder {
    private WavRecorder mWavRecorder;

    /**
     * Static, so each backEndRecord call overwrites it for every instance.
     */
    private static int mRecordingLength = 2000;
    private static int mChannelCount = 2;
    private static int mSampleRate = 44100;

    //Active sound sensing
    private AudioTrack audioTrack;
    /**
     * Volatile so the emitter thread sees flag changes made by the threads that call
     * activeSensing.
     */
    private volatile boolean isPlaying;

    //Testing variables
    String TAG = "Unity";

    public AudioRecorder() {
        mWavRecorder = new WavRecorder();

        //Prepare playback audio track
        int minBufSize = AudioTrack.getMinBufferSize(mSampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Uses a buffer of twice the minimum size in stream mode, so the emitter thread's blocking
        // writes pace its loop while the tone plays.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                2 * minBufSize, AudioTrack.MODE_STREAM);

        //Start emitter thread
        emitThread.start();
    }

    Thread emitThread = new Thread()
    {
        @Override
        public void run() {
            // One second at 44100 Hz gives 44100 samples, which are written again on every pass; a
            // 20 kHz tone gets only about 2.2 samples per cycle.
            short[] toneWave = toneInShort(20000, 1.0);
            while (!isInterrupted()) {
                if (audioTrack!= null) {
                    if (isPlaying) {
                        //Play tone
                        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                            audioTrack.play();
                        }
                        audioTrack.write(toneWave, 0, toneWave.length);
                    }
                    else {
                        //Stop playback
                        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            audioTrack.stop();
                        }
                    }
                }
            }
            // Reached only after the thread is interrupted.
            audioTrack.release();
        }
    };

    public void activeSensing() {
        if (!isPlaying) {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
            isPlaying = true;
            Logger.Log("Sound emission started.");
        }
        else {
            isPlaying = false;
            Logger.Log("Sound emission stopped.");
        }
    }


    public void backEndRecord(String filePath, int recordingLength) {
        if(mWavRecorder != null) {
            if (mWavRecorder.getStatus() == false) {
                //Update parameters
                mWavRecorder.prepare(filePath, mChannelCount, mSampleRate);
                mRecordingLength = recordingLength;

                //Start recording
                mWavRecorder.startRecording();

                //Prepare stop call
                Handler handler = new Handler();
                // new Handler() binds to the calling thread's Looper, so the stop runs there after
                // recordingLength milliseconds.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mWavRecorder.stopRecording();
                    }
                }, mRecordingLength);
            }
        }
    }

    public static short[] toneInShort(double frequencyOfTone, double durationSeconds) {

        // The sample count is truncated, so for example 0.5 seconds gives 22050 samples.
        int numSamples =(int) (durationSeconds * mSampleRate);
        short WAVData[] = new short[numSamples];

        for (int i = 0; i < numSamples; ++i) {
            // Each sample is sin(2π·i·f/44100) scaled to 32767; with f = 11025 and i = 1 the angle
            // is π/2, giving 32767.
            WAVData[i] = (short) (Math.sin( 2.0 * Math.PI * i * frequencyOfTone
                    / mSampleRate) * Short.MAX_VALUE);
        }

        return(WAVData);
    }



    //-------------------Test code-------------------
    public void testMethod() {
        Log.d(TAG, "testMethod: Yeah! I was called!");
    }

    public int testMethodReturn() {
        return 520;
    }

    public void testMethodPara(String textPara) {
        Log.d(TAG, "Cardboard testMethodPara: Yeah! I was called with " + textPara);
    }


}
