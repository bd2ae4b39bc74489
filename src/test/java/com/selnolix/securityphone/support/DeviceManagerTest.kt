/*
 * Checks DeviceManager's polling. Once started for a signed-in user, it loads the bound TVs into
 * DataCache.deviceList and posts a RefreshDeviceEvent. It repeats every Constants.refreshTime ms
 * of main-looper time, and after finish it posts nothing more. Listener records the serials in the
 * cache at each event. tearDown stops polling, unregisters the listener and logs out, so these
 * singletons carry nothing into other tests.
 */
package com.selnolix.securityphone.support

import android.os.Looper
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.StandIns.await
import com.selnolix.securityphone.entity.event.RefreshDeviceEvent
import com.selnolix.securityphone.network.service.AccountService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {
    class Listener {
        val lists = mutableListOf<List<String>>()

        @Subscribe
        fun onRefresh(event: RefreshDeviceEvent) {
            lists += DataCache.deviceList.map { it.sn }
        }
    }

    private val listener = Listener()

    @After
    fun tearDown() {
        DeviceManager.finish()
        EventBus.getDefault().unregister(listener)
        DataCache.logout()
    }

    @Test
    fun pollingReplacesTheListAndPostsAnEventUntilFinished() {
        UserPreference.init(RuntimeEnvironment.getApplication())
        val api = StandIns.api
        api.addTv("SN-P1", "Hall")
        api.addTv("SN-P2", "Study")
        val token = AccountService.accessToken(api.signIn("poller")).await().accessToken
        UserPreference.openId = AccountService.getUserCenterUserInfo(token).await().openId.toInt()
        AccountService.addDevice(UserPreference.openId, "SN-P1", "poller", true, "P", "").await()
        EventBus.getDefault().register(listener)
        // Sets 5000 ms between polls. The test advances the main looper's clock by that amount
        // instead of waiting in real time.
        Constants.refreshTime = 5000

        DeviceManager.start()
        // The first poll happens at start and sees only SN-P1.
        StandIns.waitUntil { listener.lists.size == 1 }
        assertEquals(listOf("SN-P1"), listener.lists[0])

        AccountService.addDevice(UserPreference.openId, "SN-P2", "poller", true, "P", "").await()
        // Advancing the looper by one period fires the next poll, which picks up the SN-P2 binding
        // made in the meantime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        StandIns.waitUntil { listener.lists.size == 2 }
        assertEquals(listOf("SN-P1", "SN-P2"), listener.lists[1])

        DeviceManager.finish()
        assertTrue(DeviceManager.isFinish)
        // After finish, three periods of looper time, a short pause for any request still in
        // flight, and a final idle must bring no third event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, listener.lists.size)
    }
}
