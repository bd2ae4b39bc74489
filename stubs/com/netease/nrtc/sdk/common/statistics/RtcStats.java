package com.netease.nrtc.sdk.common.statistics;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * Statistics handed with onUserLeft; no member is read.
 */
public class RtcStats {}
