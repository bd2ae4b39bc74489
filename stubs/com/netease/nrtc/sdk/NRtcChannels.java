package com.netease.nrtc.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * The real-time service itself, as one in-process registry of channels by name, with no
 * network. Engines join through NRtcEx.joinChannel; a test plays the TV with the public methods
 * here. Every callback they cause is posted to the main looper.
 */
public final class NRtcChannels {
    private static final Map<String, Channel> channels = new HashMap<>();
    private static long lastChannelId;

    static final class Channel {
        final long id = ++lastChannelId;
        final Set<Long> peers = new LinkedHashSet<>();
        final List<NRtcEx> engines = new ArrayList<>();
        long audioFramesSent;
    }

    private NRtcChannels() {
    }

    private static Channel channel(String name) {
        Channel channel = channels.get(name);
        if (channel == null) {
            channel = new Channel();
            channels.put(name, channel);
        }
        return channel;
    }

    /**
     * A remote user (the TV) joins: each engine in the channel gets onUserJoined and, as the
     * peer sends video at once, onFirstVideoFrameAvailable. Joining twice does nothing.
     */
    public static synchronized void peerJoin(String channelName, long uid) {
        Channel channel = channel(channelName);
        if (channel.peers.add(uid)) {
            for (NRtcEx engine : channel.engines) {
                engine.remoteJoined(uid);
            }
        }
    }

    /**
     * The remote user leaves: each engine in the channel gets onUserLeft(uid, stats, 0).
     */
    public static synchronized void peerLeave(String channelName, long uid) {
        Channel channel = channel(channelName);
        if (channel.peers.remove(uid)) {
            for (NRtcEx engine : channel.engines) {
                engine.remoteLeft(uid);
            }
        }
    }

    /**
     * One statistics period: each engine in the channel gets onSessionStats with these rates.
     */
    public static synchronized void reportSessionStats(String channelName, int rxVideoPacketsPerSecond,
                                                       int rxAudioPacketsPerSecond) {
        for (NRtcEx engine : channel(channelName).engines) {
            engine.sessionStats(rxVideoPacketsPerSecond, rxAudioPacketsPerSecond);
        }
    }

    /**
     * The service reports an error: each engine in the channel gets onError(event, code).
     */
    public static synchronized void raiseError(String channelName, int event, int code) {
        for (NRtcEx engine : channel(channelName).engines) {
            engine.error(event, code);
        }
    }

    /**
     * How many frames of microphone audio the engines have sent into the channel.
     */
    public static synchronized long audioFramesSent(String channelName) {
        return channel(channelName).audioFramesSent;
    }

    /**
     * How many engines (phones) are in the channel.
     */
    public static synchronized int engines(String channelName) {
        return channel(channelName).engines.size();
    }

    /**
     * Whether an engine in the channel plays the user's audio (has not muted that stream).
     */
    public static synchronized boolean listening(String channelName, long uid) {
        for (NRtcEx engine : channel(channelName).engines) {
            if (!engine.remoteAudioStreamMuted(uid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets every channel, their peers and engines.
     */
    public static synchronized void reset() {
        channels.clear();
    }

    /**
     * Adds the engine to the channel and returns the peers already in it.
     */
    static synchronized List<Long> join(String channelName, NRtcEx engine) {
        Channel channel = channel(channelName);
        channel.engines.add(engine);
        engine.channel = channel;
        return new ArrayList<>(channel.peers);
    }

    static synchronized void leave(NRtcEx engine) {
        if (engine.channel != null) {
            engine.channel.engines.remove(engine);
            engine.channel = null;
        }
    }

    static synchronized boolean sendAudio(NRtcEx engine) {
        if (engine.channel == null) {
            return false;
        }
        engine.channel.audioFramesSent++;
        return true;
    }
}
