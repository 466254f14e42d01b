/*
 * Records the microphone into a WAV file through three calls that must come in order: prepare
 * opens the file, reserves 44 header bytes and builds an AudioRecord. startRecording starts a
 * thread that copies each read straight to the file. stopRecording ends that loop, waits for the
 * thread, then writes the header over the reserved bytes using the final file length. The volatile
 * mIsRecording flag is the only signal between the caller and the recording thread.
 */
package com.tordenex.cardboarddataaudiorecorderlib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Records the microphone to a 16-bit PCM WAV file.
public class WavRecorder {
    private AudioRecord mAudioRecord;
    private RandomAccessFile mFile;
    private Thread mRecordThread;
    private byte[] mBuffer;
    private volatile boolean mIsRecording;

    public boolean getStatus() {
        return mIsRecording;
    }

    public void prepare(String filePath, int channelCount, int sampleRate) {
        try {
            // Setting the length to 44 drops any old content, and seeking there keeps the header
            // space free until stopRecording fills it.
            mFile = new RandomAccessFile(filePath, "rw");
            mFile.setLength(44);
            mFile.seek(44);
        } catch (IOException e) {
            Logger.Log("Cannot write " + filePath + ": " + e.getMessage());
            // With a null file, startRecording returns at once, so a failed prepare records
            // nothing.
            mFile = null;
            return;
        }
        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        //Buffer in whole frames
        int frameSize = 2 * channelCount;
        // Rounds the minimum buffer size down to whole frames so a read never splits a sample; for
        // example 3530 bytes in stereo (4-byte frames) becomes 3528.
        mBuffer = new byte[AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT) / frameSize * frameSize];
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, mBuffer.length);
    }

    public void startRecording() {
        if (mFile == null) {
            return;
        }
        mAudioRecord.startRecording();
        mIsRecording = true;
        mRecordThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (mIsRecording) {
                        int read = mAudioRecord.read(mBuffer, 0, mBuffer.length);
                        // A negative read is an error code, so it is clamped to zero and nothing
                        // is written.
                        mFile.write(mBuffer, 0, Math.max(read, 0));
                    }
                } catch (IOException e) {
                    Logger.Log("Cannot write recording: " + e.getMessage());
                }
            }
        };
        mRecordThread.start();
    }

    public void stopRecording() {
        if (!mIsRecording) {
            return;
        }
        mIsRecording = false;
        try {
            // Joining first puts the last buffer on disk before the length is read for the header.
            mRecordThread.join();
            int channels = mAudioRecord.getChannelCount(), rate = mAudioRecord.getSampleRate();
            mAudioRecord.release();
            // Everything after the 44 reserved bytes is audio; 8000 bytes give a RIFF size of
            // 8036.
            int dataSize = (int) mFile.length() - 44;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) channels)
                    .putInt(rate).putInt(rate * channels * 2)
                    .putShort((short) (channels * 2)).putShort((short) 16)
                    .put("data".getBytes()).putInt(dataSize);
            mFile.seek(0);
            mFile.write(header.array());
            mFile.close();
        } catch (IOException | InterruptedException e) {
            Logger.Log("Cannot finish WAV file: " + e.getMessage());
        }
    }
}
