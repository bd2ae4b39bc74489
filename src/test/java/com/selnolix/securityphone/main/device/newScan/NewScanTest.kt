package com.selnolix.securityphone.main.device.newScan

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.selnolix.securityphone.Accounts
import com.selnolix.securityphone.R
import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.StandIns.await
import com.selnolix.securityphone.main.MainActivity
import com.selnolix.securityphone.main.device.add_device.SetPasswordAndAddDeviceActivity
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.Constants
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.utils.EncryptUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NewScanTest {
    @After
    fun close() = Accounts.closeAll()

    private val later get() = System.currentTimeMillis() + 60_000

    /** From the device tab's scan button to the scan screen, the camera allowed. */
    private fun openScan(main: MainActivity): NewScanActivity {
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        Accounts.click(main, R.id.btn_scan)
        return Accounts.follow(main, NewScanActivity::class.java)
    }

    /** The camera (a device) shows the QR code: one NV21 preview frame of it. */
    private fun show(scan: NewScanActivity, text: String) {
        val camera = ScanCodeActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scan) as Camera
        val size = camera.parameters.previewSize
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            frame[y * size.width + x] = if (code[x, y]) 16 else 235.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message_1).text.toString()

    /** After bind_success has shown for 3 s, the scan screen closes with RESULT_OK. */
    private fun assertBoundAndClosed(scan: Activity, sn: String) {
        StandIns.waitUntil { DataCache.deviceList.any { it.sn == sn } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
    }

    @Test
    fun theFirstScannerSetsThePasswordAndBecomesItsAdmin() {
        StandIns.api.addTv("SN-S1", "Hall")
        val id = Accounts.signIn("13400000001", "Sam")
        val main = Accounts.startMain()
        val scan = openScan(main)
        show(scan, "selnolix-secure-$later-SN-S1")
        StandIns.waitUntil { shadowOf(scan).peekNextStartedActivity() != null }
        val add = Accounts.follow(scan, SetPasswordAndAddDeviceActivity::class.java)
        val boxes = listOf(R.id.et_password_1, R.id.et_password_2, R.id.et_password_3, R.id.et_password_4)
        boxes.forEachIndexed { i, box -> add.findViewById<EditText>(box).setText("${i + 1}") }
        Accounts.click(add, R.id.btn_complete)
        assertBoundAndClosed(add, "SN-S1")
        Accounts.returnResult(add, scan)
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertTrue(DataCache.deviceList.single { it.sn == "SN-S1" }.isAdmin)
        assertEquals("1234", EncryptUtil.decrypt(AccountService.getUserInfo("SN-S1", id, 1).await().data!!.password))
    }

    @Test
    fun expiredForeignAndUnknownCodesAreTurnedDownAndScanningGoesOn() {
        StandIns.api.addTv("SN-S2", "Study")
        Accounts.bind(Accounts.user("13400000002"), "SN-S2")
        Accounts.signIn("13400000003")
        val scan = openScan(Accounts.startMain())
        show(scan, "selnolix-secure-${System.currentTimeMillis() - 1}-SN-S2")
        assertEquals(scan.getString(R.string.qr_code_time_out), dialogMessage())
        Accounts.confirm()
        show(scan, "https://www.example.com/")
        assertEquals(scan.getString(R.string.please_scan_tv_qr_code), dialogMessage())
        Accounts.confirm()
        show(scan, "selnolix-secure-$later-NO-SUCH-TV")
        StandIns.waitUntil { ShadowToast.getTextOfLatestToast() == "unknown device" }
        // A later scanner of the URL form is bound at once, without a password.
        show(scan, "${Constants.QR_CODE_NEW_SIGN}?sn=SN-S2&key=$later")
        assertNull(shadowOf(scan).peekNextStartedActivity())
        assertBoundAndClosed(scan, "SN-S2")
        assertTrue(!DataCache.deviceList.single { it.sn == "SN-S2" }.isAdmin)
    }

    @Test
    fun fiftyTvsAreTheMost() {
        val id = Accounts.signIn("13400000004")
        for (i in 1..50) {
            StandIns.api.addTv("SN-L$i", "TV $i")
            Accounts.bind(id, "SN-L$i")
        }
        val main = Accounts.startMain()
        StandIns.waitUntil { DataCache.deviceList.size == 50 }
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        Accounts.click(main, R.id.btn_scan)
        assertEquals(main.getString(R.string.you_can_just_bind_three_devices), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).peekNextStartedActivity())
    }
}
