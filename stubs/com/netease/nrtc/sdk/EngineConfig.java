package com.netease.nrtc.sdk;

/**
 * Stand-in for the NetEase NRTC SDK, which no registry serves (see README, "Stand-ins").
 * Engine settings for NRtc.create; the app sets none.
 */
public class EngineConfig {
    public static class Builder {
        public EngineConfig build() {
            return new EngineConfig();
        }
    }
}
