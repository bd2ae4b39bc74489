package com.netease.nrtc.sdk.audio;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * An audio frame type for the callbacks' filter hook; no frames are made here.
 */
public class AudioFrame {}
