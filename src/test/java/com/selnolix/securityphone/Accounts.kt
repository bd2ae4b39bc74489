package com.selnolix.securityphone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.selnolix.securityphone.StandIns.await
import com.selnolix.securityphone.entity.event.RefreshDeviceEvent
import com.selnolix.securityphone.main.MainActivity
import com.selnolix.securityphone.main.monitor.permission.MonitorDeviceManager
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.support.DeviceManager
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.widget.dialog.CommonDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * What the account and device tests start from, set up through the app's own calls to the API
 * stand-in: users signed in on its sign-in page, TVs bound to them, and MainActivity after an
 * earlier start (privacy agreed).
 */
object Accounts {
    /**
     * Every controller open() built, oldest first, so closeAll() can tear them down newest first.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /** A user signed in on the sign-in page (new names become new users) with nickName set: the id. */
    fun user(name: String, nickName: String = ""): Int {
        // The sign-in page's answer is traded for an access token, which then yields the user's
        // openId.
        val token = AccountService.accessToken(StandIns.api.signIn(name)).await().accessToken
        val id = AccountService.getUserCenterUserInfo(token).await().openId.toInt()
        // The nickname is sent even when empty.
        AccountService.updateUserInfo(id, nickName).await()
        return id
    }

    /** As user() and kept on this phone, as LoginActivity keeps it: the id. */
    fun signIn(name: String, nickName: String = "Nick"): Int {
        // Whatever an earlier test left signed in is dropped before the new user is stored.
        DeviceManager.finish()
        DataCache.logout()
        val id = user(name, nickName)
        // The same keys LoginActivity writes, so every screen reads this user as signed in.
        UserPreference.openId = id
        UserPreference.userName = name
        UserPreference.nickName = nickName
        return id
    }

    /** The user binds the TV as a scan does (its first binder is its admin, who sets the password). */
    fun bind(userId: Int, sn: String, password: String = "") =
        assertEquals("0", AccountService.addDevice(userId, sn, "", true, "", password).await().resultInfo.code)

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity is on screen
     * when returned.
     */
    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    /** The user leaves the activity for another screen and comes back to it. */
    fun comeBack(activity: Activity) {
        // Only activities built by open() can come back; for any other, first() throws
        // NoSuchElementException.
        opened.first { it.get() === activity }.pause().stop().restart().resume()
        // Lets the work onResume posted run before the test looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** MainActivity as started after the first start's privacy dialog was agreed to. */
    fun startMain(): MainActivity {
        // The stored flag skips the first-start privacy dialog; apply() is seen by the next read
        // at once.
        NRtcApplication.global.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("privacy", true).apply()
        return open(MainActivity::class.java)
    }

    /** Builds the activity the given one started last, as Android would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // nextStartedActivity consumes the intent; when nothing was started it is null and the
        // next line throws.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return open(type, intent)
    }

    /** Hands the finished activity's result back to the one that started it for result. */
    fun returnResult(from: Activity, to: Activity) {
        // The finished activity's own intent serves as the request; code and data are what it
        // passed to setResult.
        shadowOf(to).receiveResult(from.intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The rows of a list, laid out on a phone-sized screen. */
    fun rows(list: RecyclerView): List<View> {
        // A RecyclerView creates rows only when measured and laid out, and only the rows that fit
        // in 1080x1920.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.children.toList()
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the view by its place on the screen, as a finger does: it must lie within the window. */
    fun tap(activity: Activity, id: Int) {
        // Pending layout must run first, or the view's place and size still read 0.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.findViewById<View>(id)
        val window = activity.window.decorView
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // A hidden, zero-sized or off-window view fails here rather than the touch landing on
        // something else.
        assertTrue("${activity.resources.getResourceEntryName(id)} at ${at.toList()} ${view.width}x${view.height} is not within the window",
            view.isShown && view.width > 0 && view.height > 0 && at[0] >= 0 && at[1] >= 0 &&
                at[0] + view.width <= window.width && at[1] + view.height <= window.height)
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        // Down then up 50 ms later at the view's center: a tap, not a long press, routed through
        // the window's own hit testing.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the positive button of the latest CommonDialog. */
    fun confirm() {
        (ShadowDialog.getLatestDialog() as CommonDialog).findViewById<View>(R.id.btn_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Closes what open() opened as Android would (they unregister from EventBus and the app is
     * left, so the next test enters it again), waits out the delayed DeviceManager.finish() each
     * pause starts, so it lands here and not in the next test, then leaves no user and no TV
     * behind (MonitorDeviceManager forgets its TV as for an emptied list).
     */
    fun closeAll() {
        // Each step runs in its own runCatching, so one already done or throwing does not stop the
        // rest or the other controllers.
        opened.reversed().forEach { c -> listOf({ c.pause() }, { c.stop() }, { c.destroy() }).forEach { runCatching(it) } }
        // 1100 ms has to outlast the delay of the DeviceManager.finish() the pauses posted.
        Thread.sleep(1100)
        // Cleared only after the wait, so nothing from this test is torn down twice by the next.
        opened.clear()
        DeviceManager.finish()
        DataCache.logout()
        MonitorDeviceManager.onDeviceEvent(RefreshDeviceEvent())
    }
}
