package com.netease.nrtc.video.render;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * A view the engine can show a remote user's video in (see NRtcEx.setupRemoteVideoRenderer).
 */
public interface IVideoRender {
}
