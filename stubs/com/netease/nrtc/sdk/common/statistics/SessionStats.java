package com.netease.nrtc.sdk.common.statistics;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * Received packet rates of a session, as a test reports them through
 * {@link com.netease.nrtc.sdk.NRtcChannels#reportSessionStats}.
 */
public class SessionStats {
    public int rxVideoPacketsPerSecond;
    public int rxAudioPacketsPerSecond;
}
