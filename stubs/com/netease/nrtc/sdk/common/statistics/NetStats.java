package com.netease.nrtc.sdk.common.statistics;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * Network statistics of onNetworkQuality, which this stand-in does not fire.
 */
public class NetStats {
    public int audioLostRate;
}
