/*
 * Tests binding a TV by QR code from NewScanActivity: through live camera frames, through a photo
 * picked from the album, and through the older ScanActivity. show encodes text with zxing and
 * feeds it to the activity's camera as one NV21 preview frame, so the real decoding path runs.
 * takePhoto and the Photos provider give the album a single turned image to decode. Codes take
 * either the selnolix-secure-<time>-<sn> form or a link with sn and key parameters, and the time
 * must lie in the future. The tests check four outcomes. The first scanner of a TV sets its
 * four-digit password and becomes admin. Later scanners are bound at once. Bad codes bring up a
 * dialog or a toast while scanning goes on. Fifty bound TVs stop the scan button.
 */
package com.selnolix.securityphone.main.device.newScan

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.selnolix.securityphone.main.device.photo.PhotoAlbumActivity
import com.selnolix.securityphone.main.device.ScanActivity
import cn.bingoogolapple.qrcode.zxing.ZXingView
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File
import android.app.Activity
import android.hardware.Camera
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.selnolix.securityphone.Accounts
import com.selnolix.securityphone.R
import com.selnolix.securityphone.Screenshots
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


    /**
     * One minute ahead of now, so a code built with it has not expired while the test runs. The
     * getter reads the clock again on every use.
     */
    private val later get() = System.currentTimeMillis() + 60_000

    /** From the device tab's scan button to the scan screen, the camera allowed. */
    private fun openScan(main: MainActivity): NewScanActivity {
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        Accounts.click(main, R.id.btn_scan)
        return Accounts.follow(main, NewScanActivity::class.java)
    }

    /** The camera (a device) shows the QR code: one NV21 preview frame of it. */
    private fun show(scan: NewScanActivity, text: String) {
        // The camera field is declared on ScanCodeActivity and read from the scan activity
        // instance, so getDeclaredField has to name ScanCodeActivity.
        val camera = ScanCodeActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scan) as Camera
        val size = camera.parameters.previewSize
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
        // NV21 holds width·height luma bytes followed by half as many interleaved chroma bytes, so
        // a 640x480 preview needs 460800 bytes. 128 is neutral chroma, which leaves the frame in
        // grey scale.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Only the luma plane is drawn: 16 and 235 are video-range black and white, so dark
            // modules come out black on a white ground.
            frame[y * size.width + x] = if (code[x, y]) 16 else 235.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
        // Idling the main looper lets whatever the decode posted there run before the caller
        // checks for a dialog or a started activity.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message_1).text.toString()

    /** After bind_success has shown for 3 s, the scan screen closes with RESULT_OK. */
    private fun assertBoundAndClosed(scan: Activity, sn: String) {
        StandIns.waitUntil { DataCache.deviceList.any { it.sn == sn } }
        // Three seconds of looper time cover the time bind_success stays up before the screen
        // closes.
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
        // The TV has no admin yet, so this first scanner is sent on to set a password instead of
        // being bound at once.
        show(scan, "selnolix-secure-$later-SN-S1")
        StandIns.waitUntil { shadowOf(scan).peekNextStartedActivity() != null }
        val add = Accounts.follow(scan, SetPasswordAndAddDeviceActivity::class.java)
        val boxes = listOf(R.id.et_password_1, R.id.et_password_2, R.id.et_password_3, R.id.et_password_4)
        // Box i gets i+1, so the password is 1234, which the server later returns encrypted.
        boxes.forEachIndexed { i, box -> add.findViewById<EditText>(box).setText("${i + 1}") }
        Accounts.click(add, R.id.btn_complete)
        assertBoundAndClosed(add, "SN-S1")
        // The add screen's result goes back to the scan screen, which then finishes with RESULT_OK
        // as well.
        Accounts.returnResult(add, scan)
        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertTrue(DataCache.deviceList.single { it.sn == "SN-S1" }.isAdmin)
        assertEquals("1234", EncryptUtil.decrypt(AccountService.getUserInfo("SN-S1", id, 1).await().data!!.password))
    }

    @Test
    fun expiredForeignAndUnknownCodesAreTurnedDownAndScanningGoesOn() {
        StandIns.api.addTv("SN-S2", "Study")
        // Another user binds SN-S2 first, so the signed-in user here is a later scanner.
        Accounts.bind(Accounts.user("13400000002"), "SN-S2")
        Accounts.signIn("13400000003")
        val scan = openScan(Accounts.startMain())
        // A time one millisecond in the past has already expired, which brings up the time-out
        // dialog.
        show(scan, "selnolix-secure-${System.currentTimeMillis() - 1}-SN-S2")
        assertEquals(scan.getString(R.string.qr_code_time_out), dialogMessage())
        Accounts.confirm()
        // A text in neither of the app's forms brings up the please-scan dialog.
        show(scan, "https://www.example.com/")
        assertEquals(scan.getString(R.string.please_scan_tv_qr_code), dialogMessage())
        Accounts.confirm()
        // A well-formed, unexpired code for a serial number the server does not know reaches the
        // lookup, and its error comes back as a toast.
        show(scan, "selnolix-secure-$later-NO-SUCH-TV")
        StandIns.waitUntil { ShadowToast.getTextOfLatestToast() == "unknown device" }
        // A later scanner of the URL form is bound at once, without a password.
        show(scan, "${Constants.QR_CODE_NEW_SIGN}?sn=SN-S2&key=$later")
        assertNull(shadowOf(scan).peekNextStartedActivity())
        assertBoundAndClosed(scan, "SN-S2")
        assertTrue(!DataCache.deviceList.single { it.sn == "SN-S2" }.isAdmin)
    }

    @Test
    fun aCodeWithoutATimeIsTurnedDownAndALinkWithMoreParametersIsRead() {
        Accounts.signIn("13400000008")
        val scan = openScan(Accounts.startMain())
        // soon is not a number, so no time can be read and the code is treated as foreign.
        show(scan, "selnolix-secure-soon-SN-S3")
        assertEquals(scan.getString(R.string.please_scan_tv_qr_code), dialogMessage())
        Accounts.confirm()
        // The extra v parameter does not stop the sn from being read: the lookup runs and fails
        // only because NO-SUCH-TV is unknown.
        show(scan, "${Constants.QR_CODE_NEW_SIGN}?sn=NO-SUCH-TV&key=$later&v=2")
        StandIns.waitUntil { ShadowToast.getTextOfLatestToast() == "unknown device" }
        // The old scan screen (ScanActivity) turns the first code down as well.
        val old = Accounts.open(ScanActivity::class.java)
        val code = QRCodeWriter().encode("selnolix-secure-soon-SN-S3", BarcodeFormat.QR_CODE, 200, 200)
        // The ARGB pixels are in row-major order: index it sits at x = it % 200 and y = it / 200,
        // so pixel 401 is at x 1, y 2.
        old.findViewById<ZXingView>(R.id.zxing_view).onCameraFrame(
            Bitmap.createBitmap(IntArray(200 * 200) { if (code[it % 200, it / 200]) Color.BLACK else Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(old.getString(R.string.please_scan_tv_qr_code), dialogMessage())
    }

    /** The phone's media store (a device): it knows the one photo the test took. */
    class Photos : ContentProvider() {
        /**
         * Every query gets a single row, with the photo path in the DATA column and 1 in every
         * other column, so the album sees one picture at that path.
         */
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
            MatrixCursor(columns).apply { addRow(columns!!.map { if (it == MediaStore.Images.Media.DATA) photo else "1" }) }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0

        companion object {
            /**
             * A companion field, so the test can set the path before Robolectric creates the
             * provider from its class.
             */
            var photo = ""
        }
    }

    /**
     * A photo of the code taken turned (EXIF says 90°), with a thin line along its diagonal:
     * zxing misses the code as stored and reads it once turned by the EXIF degree.
     */
    private fun takePhoto(dir: File, text: String): String {
        val size = 300
        // Error-correction level H lets the code survive the diagonal line drawn across it.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H))
        // Pixel it sits at x = it % size and y = it / size, and x == y marks the diagonal. So
        // pixel 301 (x 1, y 1) is black whatever the code holds there.
        val pixels = IntArray(size * size) { if (code[it % size, it / size] || it % size == it / size) Color.BLACK else Color.WHITE }
        val file = File(dir, "Camera/qr.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // ORIENTATION_ROTATE_90 tells a reader to turn the image by 90 degrees before using it.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
        return file.path
    }

    private fun tapRow(list: RecyclerView) {
        StandIns.waitUntil { list.adapter!!.itemCount == 1 }
        Accounts.rows(list)[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * NATIVE graphics mode gives real Bitmap pixels and real PNG encoding for the photo to be
     * decoded from.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoOfTheCodeFromTheAlbumBindsTheTv() {
        StandIns.api.addTv("SN-P1", "Garden")
        Accounts.bind(Accounts.user("13400000005"), "SN-P1")
        Accounts.signIn("13400000006")
        val scan = openScan(Accounts.startMain())
        Photos.photo = takePhoto(scan.cacheDir, "selnolix-secure-$later-SN-P1")
        // Photos is registered under the media authority, which is MediaStore's own, so the
        // album's query reaches it.
        Robolectric.setupContentProvider(Photos::class.java, "media")
        shadowOf(scan.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Screenshots.capture(scan.window.decorView, File("target/screenshots/NewScanActivity.png"))
        Accounts.tap(scan, R.id.btn_photo_album)
        val album = Accounts.follow(scan, PhotoAlbumActivity::class.java)
        // The same list is tapped twice, each time once it holds exactly one row; only after the
        // second tap is the album finishing.
        tapRow(album.findViewById(R.id.rv_photo))
        tapRow(album.findViewById(R.id.rv_photo))
        assertTrue(album.isFinishing)
        // While the stand-in holds its answers, the lookup waits with "adding device" up.
        synchronized(StandIns.api) {
            Accounts.returnResult(album, scan)
            StandIns.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && dialogMessage() == scan.getString(R.string.adding_device) }
            // The short sleep and idle show that the adding-device dialog stays up while the
            // answer is held back. The bind completes once the block ends.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
        }
        assertBoundAndClosed(scan, "SN-P1")
    }

    /** The main thread is busy while the photo is read: the found code is still handled on it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoReadWhileTheScreenIsBusyBindsTheTv() {
        StandIns.api.addTv("SN-P2", "Porch")
        Accounts.bind(Accounts.user("13400000009"), "SN-P2")
        Accounts.signIn("13400000010")
        val scan = openScan(Accounts.startMain())
        scan.decodePhoto(takePhoto(scan.cacheDir, "selnolix-secure-$later-SN-P2"))
        // The test thread sleeps here without idling the looper, so whatever the decode posts to
        // the main thread waits until assertBoundAndClosed runs the looper.
        Thread.sleep(2000)
        assertBoundAndClosed(scan, "SN-P2")
    }

    @Test
    fun theTitleBarGoesBack() {
        Accounts.signIn("13400000007")
        val scan = openScan(Accounts.startMain())
        Accounts.tap(scan, R.id.btn_back)
        assertTrue(scan.isFinishing)
        // Going back through the title bar finishes the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
    }

    @Test
    fun fiftyTvsAreTheMost() {
        val id = Accounts.signIn("13400000004")
        // All fifty bindings are made before MainActivity starts, so it loads every one of them.
        for (i in 1..50) {
            StandIns.api.addTv("SN-L$i", "TV $i")
            Accounts.bind(id, "SN-L$i")
        }
        val main = Accounts.startMain()
        StandIns.waitUntil { DataCache.deviceList.size == 50 }
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        Accounts.click(main, R.id.btn_scan)
        // With fifty TVs bound, the scan button only shows the limit toast and starts no activity.
        assertEquals(main.getString(R.string.you_can_just_bind_three_devices), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).peekNextStartedActivity())
    }
}
