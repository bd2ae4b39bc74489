package com.netease.nrtc.sdk.common;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * A video frame type for the callbacks' filter hook; no frames are made here.
 */
public class VideoFrame {}
