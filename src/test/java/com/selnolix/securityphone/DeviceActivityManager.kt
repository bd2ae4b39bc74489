package com.selnolix.securityphone

import android.app.ActivityManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager

/**
 * The host's ActivityManager as on a device, where the asking app's own process always runs:
 * the list of running processes is never empty (null). Robolectric empties it when a test ends,
 * while the app's delayed checks (AppForegroundListener looks 10 s after an activity stops) may
 * still ask. Registered for every test in robolectric.properties.
 */
@Implements(ActivityManager::class)
class DeviceActivityManager : ShadowActivityManager() {
    /**
     * super gives null once Robolectric has emptied the list. The answer then is one process named
     * after the app's package, with pid 0.
     */
    @Implementation
    override fun getRunningAppProcesses(): List<ActivityManager.RunningAppProcessInfo> =
        super.getRunningAppProcesses() ?: listOf(ActivityManager.RunningAppProcessInfo(R::class.java.packageName, 0, null))
}
