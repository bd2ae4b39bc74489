/*
 * Checks that setting the open id and the nickname on UserPreference writes them to the "user"
 * shared preferences, and that DataCache then reports a login. It also checks that
 * DataCache.logout clears the login, resets the nickname and empties the cached device list.
 */
package com.selnolix.securityphone.support

import android.content.Context
import com.selnolix.securityphone.network.entity.TvEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserPreferenceTest {
    @Test
    fun theUserIsStoredUntilLogout() {
        val app = RuntimeEnvironment.getApplication()
        // init is called before the setters, which write to this application's preferences as the
        // later read shows.
        UserPreference.init(app)
        assertFalse(DataCache.isLogin)
        UserPreference.openId = 1007
        UserPreference.nickName = "Ann"
        DataCache.deviceList.add(TvEntity("Hall", "SN-1"))

        // What a restarted app reads back.
        val stored = app.getSharedPreferences("user", Context.MODE_PRIVATE)
        assertEquals(1007, stored.getInt("openId", -1))
        assertEquals("Ann", stored.getString("nickName", null))
        assertTrue(DataCache.isLogin)

        // After logout the nickname reads as an empty string, not null, and the device list is
        // empty.
        DataCache.logout()
        assertFalse(DataCache.isLogin)
        assertEquals("", UserPreference.nickName)
        assertTrue(DataCache.deviceList.isEmpty())
    }
}
