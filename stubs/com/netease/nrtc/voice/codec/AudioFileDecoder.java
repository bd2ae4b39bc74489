package com.netease.nrtc.voice.codec;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * Decodes an audio file block by block for the app's file capture. It reads 16-bit PCM WAV
 * files only, in blocks of 10 ms; other formats fail initBlock.
 */
public class AudioFileDecoder {
    private DataInputStream input;
    private int sampleRate;
    private int channelCount;
    private long dataLeft;
    private ByteBuffer output;
    private boolean outputReady;

    public boolean initBlock(File file) {
        try {
            input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            byte[] riff = new byte[12];
            input.readFully(riff);
            if (!"RIFF".equals(ascii(riff, 0)) || !"WAVE".equals(ascii(riff, 8))) {
                release();
                return false;
            }
            while (true) {
                byte[] id = new byte[4];
                input.readFully(id);
                long size = Integer.reverseBytes(input.readInt()) & 0xffffffffL;
                if ("data".equals(ascii(id, 0))) {
                    dataLeft = size;
                    break;
                }
                byte[] chunk = new byte[(int) (size + (size & 1))];
                input.readFully(chunk);
                if ("fmt ".equals(ascii(id, 0))) {
                    ByteBuffer format = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                    if (format.getShort(0) != 1 || format.getShort(14) != 16) {
                        release();
                        return false;
                    }
                    channelCount = format.getShort(2);
                    sampleRate = format.getInt(4);
                }
            }
            if (sampleRate <= 0 || channelCount <= 0) {
                release();
                return false;
            }
            output = ByteBuffer.allocate(2 * sampleRate * channelCount / 100);
            return true;
        } catch (IOException e) {
            release();
            return false;
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Reads the next block into the output buffer; false at the end of the file.
     */
    public boolean decodeFrame() {
        outputReady = false;
        if (input == null || dataLeft <= 0) {
            return false;
        }
        int size = (int) Math.min(output.capacity(), dataLeft);
        try {
            input.readFully(output.array(), 0, size);
        } catch (IOException e) {
            return false;
        }
        dataLeft -= size;
        output.clear();
        output.limit(size);
        outputReady = true;
        return true;
    }

    public boolean isOutputReady() {
        return outputReady;
    }

    public ByteBuffer getOutputBuffer() {
        return output;
    }

    public void release() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ignored) {
        }
        input = null;
        outputReady = false;
    }

    private static String ascii(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }
}
