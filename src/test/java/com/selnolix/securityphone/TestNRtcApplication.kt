package com.selnolix.securityphone

import android.content.Intent
import com.selnolix.securityphone.main.nrtc.FloatViewService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowView

/**
 * Robolectric's application for tests and runs: starts the stand-ins first, so the app's first
 * call (DataCache.updateRtcType in onCreate) already goes to them, and does the host's part of
 * bindService (Android creates the bound service and hands its binder over). View animations run
 * as on a device, on the frames drawn, so an endless spinner doesn't keep the looper busy.
 */
class TestNRtcApplication : NRtcApplication() {
    override fun onCreate() {
        // Touched before super.onCreate, so the API property is set before the app makes its first
        // call.
        StandIns.api
        // Must be set before any view animates.
        ShadowView.setUseRealViewAnimations(true)
        super.onCreate()
        val intent = Intent(this, FloatViewService::class.java)
        // One service instance, created here; every bindService to FloatViewService receives its
        // binder.
        val service = Robolectric.buildService(FloatViewService::class.java, intent).create().get()
        shadowOf(this).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
    }
}
