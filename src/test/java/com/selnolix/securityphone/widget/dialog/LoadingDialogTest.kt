/*
 * Checks LoadingDialog's two states. showDialog shows the message with a running animation on the
 * loading icon. The same call with complete true replaces the message and clears that animation,
 * and the dialog stays open until dismiss.
 */
package com.selnolix.securityphone.widget.dialog

import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.selnolix.securityphone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.widget.ImageView

@RunWith(RobolectricTestRunner::class)
class LoadingDialogTest {
    @Test
    fun spinsWhileLoadingAndStopsWhenComplete() {
        val dialog = LoadingDialog(RuntimeEnvironment.getApplication())
        dialog.showDialog("loading")
        val icon = dialog.findViewById<ImageView>(R.id.ic_loading)
        assertTrue(dialog.isShowing)
        assertEquals("loading", dialog.findViewById<TextView>(R.id.tv_message_1).text.toString())
        // The spin is a view animation on ic_loading, so a non-null animation means loading is in
        // progress.
        assertNotNull(icon.animation)

        // complete stops the spin but leaves the dialog showing, and dismiss is what closes it
        // here.
        dialog.showDialog("done", complete = true)
        assertNull(icon.animation)
        assertEquals("done", dialog.findViewById<TextView>(R.id.tv_message_1).text.toString())
        dialog.dismiss()
        assertFalse(dialog.isShowing)
    }
}
