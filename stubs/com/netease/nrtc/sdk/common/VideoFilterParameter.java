package com.netease.nrtc.sdk.common;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * Parameters of the callbacks' video filter hook, which nothing here calls.
 */
public class VideoFilterParameter {}
