/*
 * Feeds 16-bit PCM audio to a Callback from one of two sources, fixed at construction: the device
 * microphone through AudioRecord, or a file decoded with AudioFileDecoder. startRecording sets up
 * the chosen source and starts a worker thread at urgent-audio priority that hands each buffer to
 * dataIsRecorded. stopRecording clears that thread's keepAlive flag and, for the microphone,
 * releases the recorder. Microphone buffers hold 20 ms each, and decoded file frames are paced to
 * real time by sleeping between them.
 */
package com.selnolix.securityphone.main.monitor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.netease.nrtc.voice.codec.AudioFileDecoder;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Records PCM audio from the microphone or decodes it from a file and passes it to the callback.
 */
public class AudioSource {

    private static final int BITS_PER_SAMPLE = 16;
    private static final int BUFFER_SIZE_FACTOR = 2;
    private static final int BUFFERS_PER_SECOND = 50; // Every 20ms.
    private static final int CALLBACK_BUFFER_SIZE_MS = 1000 / BUFFERS_PER_SECOND;

    /**
     * One 20 ms microphone buffer, reused for every read; the callback gets this same array each
     * time, so it must use or copy the bytes before returning, because the next read overwrites
     * them.
     */
    private byte[] data;

    private final AudioSource.Callback callback;

    private AudioRecord audioRecord;
    private SysRecordThread audioThread;

    private FileRecordThread fileThread;

    private boolean useFile = false;

    public AudioSource(AudioSource.Callback callback,boolean useFile) {
        this.callback = callback;
        this.useFile = useFile;
    }

    /**
     * Builds a new AudioRecord and returns the frames per 20 ms buffer, or -1 when the platform
     * rejects the format or the recorder fails to initialize, in which case no recorder is left
     * behind.
     */
    private int initSysRecording(int audioSource, int sampleRate, int channels) {
        if (audioRecord != null) {
            releaseAudioResources();
        }

        // Worked example: 16000 Hz mono gives 2 bytes per sample and 16000 / 50 = 320 frames, so
        // data is 640 bytes, which is 20 ms of sound.
        final int numBytesPerSample = channels * (BITS_PER_SAMPLE / Byte.SIZE);
        final int bufferSizeInFrame = sampleRate / BUFFERS_PER_SECOND;// sampleRate/50
        data = new byte[bufferSizeInFrame * numBytesPerSample];//每包20 ms 音频
        int channelConfig = channelCountToConfiguration(channels);

        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return -1;
        }

        // The recorder's internal buffer is the larger of twice the platform minimum and one 20 ms
        // packet.
        int bufferSizeInBytes = Math.max(BUFFER_SIZE_FACTOR * minBufferSize, data.length);

        try {
            createAudioResources(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        } catch (IllegalArgumentException e) {
            releaseAudioResources();
            return -1;
        } catch (UnsupportedOperationException e) {
            releaseAudioResources();
            return -1;
        }

        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            releaseAudioResources();
            return -1;
        }
        return bufferSizeInFrame;

    }

    /**
     * Returns true at once when a recorder already exists. Otherwise it creates one, starts it and
     * confirms it is recording before starting the reader thread; any failure releases the
     * recorder and returns false.
     */
    private boolean startSysRecording(int audioSource, int sampleRate, int channel) {
        if (audioRecord != null) {
            return true;
        }

        if (audioThread != null) {
            audioThread.stopThread();
        }

        int bufferSizeInFrame = initSysRecording(audioSource, sampleRate, channel);
        if (bufferSizeInFrame <= 0) {
            return false;
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            releaseAudioResources();
            return false;
        }

        // startRecording can return normally while the recorder is still not recording, so the
        // state is checked as well.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            releaseAudioResources();
            return false;
        }

        audioThread = new SysRecordThread("audio_source");
        audioThread.start();
        return true;
    }


    private int initFileRecording() {
        return 1;
    }

    /**
     * Stops any earlier file thread, then builds a new one; its constructor opens the decoder on
     * the calling thread, so the init flag is already known when this returns.
     */
    private boolean startFileRecording(String localPath) {
        if (fileThread != null) {
            fileThread.stopThread();
        }

        int bufferSizeInFrame = initFileRecording();
        if (bufferSizeInFrame <= 0) {
            return false;
        }

        fileThread = new FileRecordThread("audio_source", localPath);
        fileThread.start();
        return fileThread.init;

    }


    public boolean startRecording(int audioSource, int sampleRate, int channel, String localPath) {
        if (useFile) {
            return startFileRecording(localPath);
        } else {
            return startSysRecording(audioSource, sampleRate, channel);
        }
    }

    private void stopSysRecording() {
        if (audioThread != null) {
            audioThread.stopThread();
            audioThread = null;
        }
        releaseAudioResources();
    }

    private void stopFileRecording() {
        if (fileThread != null) {
            fileThread.stopThread();
            fileThread = null;
        }
    }

    public void stopRecording() {
        if (useFile) {
            stopFileRecording();
        } else {
            stopSysRecording();
        }
    }


    /**
     * Called on every failure path in initSysRecording and startSysRecording, so a half-built
     * recorder is not kept.
     */
    private void releaseAudioResources() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void createAudioResources(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes)
            throws IllegalArgumentException, UnsupportedOperationException {

        Log.d("kcq", "createAudioResources-audioSource:" + audioSource + ",sampleRateInHz:" + sampleRateInHz + ",channelConfig:" + channelConfig + ",audioFormat:" + audioFormat + ",bufferSizeInBytes:" + bufferSizeInBytes);

        audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
    }

    private int channelCountToConfiguration(int channelCount) {
        return (channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
    }

    private class SysRecordThread extends Thread {
        private volatile boolean keepAlive = true;
        // The thread keeps its own recorder: stopRecording nulls the field while a read may be
        // under way, and a later start puts a new recorder there.
        private final AudioRecord record = audioRecord;

        SysRecordThread(String name) {
            super(name);
        }

        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return;
            }
            // Reads block until data arrives. Only complete 20 ms buffers reach the callback, any
            // other short or error result is dropped and the loop reads again, and
            // ERROR_INVALID_OPERATION ends the loop.
            while (keepAlive) {

                int bytesRead = record.read(data, 0, data.length);
                if (bytesRead == data.length) {
                    callback.dataIsRecorded(data, data.length, record.getSampleRate(), record.getChannelCount());
                } else if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                    keepAlive = false;
                }
            }

            // Once the loop ends, through stopThread or the error above, the thread stops the
            // recorder it captured.
            try {
                if (record != null) {
                    record.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        void stopThread() {
            keepAlive = false;
        }

    }

    private class FileRecordThread extends Thread {
        private volatile boolean keepAlive = true;
        AudioFileDecoder decoder = new AudioFileDecoder();
        boolean init;
        byte[] pcmData;
        int sampleRate;
        int channel;

        FileRecordThread(String name, String localPath) {
            super(name);
            // Runs in the constructor on the caller's thread; when it fails, run skips the decode
            // loop and only releases the decoder.
            init = decoder.initBlock(new File(localPath));
            if (!init) {
                Log.e("FileRecordThread", "MediaCodec init error");
            } else {
                sampleRate = decoder.getSampleRate();
                channel = decoder.getChannelCount();
                pcmData = new byte[2 * sampleRate * channel / 100];
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] byteArray = null;
            long millis;
            long lastTime = 0;
            long carriedLag = 0;
            while (keepAlive && init && decoder.decodeFrame()) {
                if (decoder.isOutputReady()) {
                    ByteBuffer buffer = decoder.getOutputBuffer();
                    int size = buffer.limit();
                    // Playing time of this frame: with 44100 Hz stereo 16-bit audio, 4096 bytes
                    // give 1000 * 4096 / 176400 = 23 ms after integer division.
                    millis = 1000 * size / (2 * sampleRate * channel);
                    if (byteArray == null || byteArray.length < buffer.capacity()) {
                        byteArray = new byte[size];
                    }
                    ((Buffer) buffer).rewind();
                    buffer.get(byteArray, 0, size);
                    if (lastTime <= 0) {
                        //first decode
                    } else {
                        // deltaTime counts from just before the previous frame's callback, so it
                        // covers that callback and this frame's decoding. Example: millis 23,
                        // deltaTime 5 and no lag give an 18 ms sleep; a deltaTime of 30 gives -7,
                        // so there is no sleep and 7 ms is carried into the next frame's wait.
                        long deltaTime = SystemClock.elapsedRealtime() - lastTime;
                        // Pace playback to real time; a late frame's lag is carried into the next wait.
                        long sleepTime = millis - deltaTime - carriedLag;
                        if (sleepTime > 0) {
                            carriedLag = 0;
                            try {
                                sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            carriedLag = Math.abs(sleepTime);
                            Log.e("AudioSource", "sleep:" + sleepTime);
                        }
                    }
                    lastTime = SystemClock.elapsedRealtime();
                    callback.dataIsRecorded(byteArray, size, sampleRate, channel);
                }
            }
            // Released whenever the loop ends: after stopThread, a failed init or decodeFrame
            // returning false.
            decoder.release();
        }

        void stopThread() {
            keepAlive = false;
        }
    }

    /**
     * Receives the buffer and the number of valid bytes in it; this class ignores the returned
     * int.
     */
    public interface Callback {
        int dataIsRecorded(byte[] data, int bytesRead, int sampleRate, int channel);
    }


}
