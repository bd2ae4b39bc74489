package com.selnolix.securityphone

/**
 * Robolectric's application for tests and runs: starts the stand-ins first, so the app's first
 * call (DataCache.updateRtcType in onCreate) already goes to them.
 */
class TestNRtcApplication : NRtcApplication() {
    override fun onCreate() {
        StandIns.api
        super.onCreate()
    }
}
