/*
 * Tests the four-box password entry on SetPasswordActivity. Each box takes one digit and then
 * moves focus to the next box. The complete button is enabled only while all four boxes are
 * filled. The delete key in an empty box steps back to the previous box.
 */
package com.selnolix.securityphone.common

import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import com.selnolix.securityphone.Accounts
import com.selnolix.securityphone.NRtcApplication
import com.selnolix.securityphone.R
import com.selnolix.securityphone.main.about.device_manage.SetPasswordActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SetPasswordFragmentTest {
    @After
    fun close() = Accounts.closeAll()

    @Test
    fun oneDigitABoxInTurnAndDeleteOnAnEmptyBoxGoesBack() {
        val screen = Accounts.open(SetPasswordActivity::class.java, SetPasswordActivity.getIntent(NRtcApplication.global, "Den", "SN-F1", ""))
        // Lets 300 ms of posted work run before focus is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val boxes = listOf(R.id.et_password_1, R.id.et_password_2, R.id.et_password_3, R.id.et_password_4).map { screen.findViewById<EditText>(it) }
        val done = screen.findViewById<Button>(R.id.btn_complete)
        assertTrue(boxes[0].isFocused)
        boxes[0].setText("12")
        // Two digits typed into one box keep only the first.
        assertEquals("1", boxes[0].text.toString())
        for (i in 1..3) {
            assertTrue(boxes[i].isFocused)
            assertFalse(done.isEnabled)
            boxes[i].setText("${i + 1}")
        }
        assertTrue(done.isEnabled)

        boxes[3].setText("")
        // The delete key in the emptied fourth box moves focus to the third and clears its digit,
        // leaving 1, 2, empty, empty.
        boxes[3].dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        assertTrue(boxes[2].isFocused)
        assertEquals(listOf("1", "2", "", ""), boxes.map { it.text.toString() })
        assertFalse(done.isEnabled)
    }
}
