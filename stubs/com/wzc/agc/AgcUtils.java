/*
 * Stand-in for the wzc AGC library (com.wzc.agc, a JNI automatic gain control), which no
 * registry serves: a plain Java digital gain control over 16-bit PCM samples. Each block's gain
 * brings its peak to the target level, boosted by at most the compression gain, falls at once on
 * loud input and rises slowly after it; the limiter keeps samples at or below the target level.
 */
package com.wzc.agc;

public class AgcUtils {
    private static final int FULL_SCALE = 32767;
    /** Share of the way to the wanted gain that a rising gain moves per block. */
    private static final float RISE = 0.1f;

    private int targetLevelDbfs;
    private int compressionGainDb;
    private boolean limiterEnabled;
    private boolean prepared;
    private float targetPeak;
    private float maxGain;
    private float gain = 1f;

    /**
     * @param targetLevelDbfs   target peak level in dB below full scale (0 = full scale)
     * @param compressionGainDb largest boost, in dB
     * @param limiterEnable     1 to hold samples at the target level, 0 to clip at full scale only
     */
    public AgcUtils setAgcConfig(int targetLevelDbfs, int compressionGainDb, int limiterEnable) {
        this.targetLevelDbfs = targetLevelDbfs;
        this.compressionGainDb = compressionGainDb;
        this.limiterEnabled = limiterEnable != 0;
        return this;
    }

    /** Applies the configuration and starts at unity gain. */
    public void prepare() {
        targetPeak = (float) (FULL_SCALE * Math.pow(10, -targetLevelDbfs / 20.0));
        maxGain = (float) Math.pow(10, compressionGainDb / 20.0);
        gain = 1f;
        prepared = true;
    }

    /**
     * Writes {@code samples} processed samples of {@code in} (from {@code inOffset}) to
     * {@code out} (from {@code outOffset}). The analog mic levels and the echo flag are accepted
     * but unused: the gain is digital only.
     *
     * @return 0, or -1 before prepare() or when the ranges do not fit the arrays
     */
    public int agcProcess(short[] in, int inOffset, int samples, short[] out, int outOffset,
                          int inMicLevel, int outMicLevel, int hasEcho) {
        if (!prepared || samples < 0 || inOffset < 0 || outOffset < 0
                || inOffset + samples > in.length || outOffset + samples > out.length) {
            return -1;
        }
        int peak = 0;
        for (int i = 0; i < samples; i++) {
            peak = Math.max(peak, Math.abs(in[inOffset + i]));
        }
        float wanted = peak == 0 ? maxGain : Math.min(maxGain, targetPeak / peak);
        float newGain = wanted < gain ? wanted : gain + (wanted - gain) * RISE;
        float ceiling = limiterEnabled ? targetPeak : FULL_SCALE;
        for (int i = 0; i < samples; i++) {
            // The gain glides across the block from the last block's value, so it does not click.
            float g = gain + (newGain - gain) * (i + 1) / samples;
            float value = in[inOffset + i] * g;
            out[outOffset + i] = (short) Math.max(-ceiling - 1, Math.min(ceiling, value));
        }
        gain = newGain;
        return 0;
    }
}
