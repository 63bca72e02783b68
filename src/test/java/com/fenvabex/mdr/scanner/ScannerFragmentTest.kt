/*
 * Drives the document scanner fragment inside a bare AppCompatActivity under Robolectric. The SDK
 * listener records every result, capture, scanner state and feedback message into lists that the
 * test reads. Frames are flat-coloured bitmaps, each colour standing for one kind of page. deliver
 * hands a frame to ProcessCameraProvider.instance, then idles the main looper until a condition on
 * those lists holds or five seconds pass. The tests cover single-page passports and visas, the
 * two-sided ID card, MRZ-only mode, permission denial, a missing configuration, timeouts and
 * manual capture.
 */
package com.fenvabex.mdr.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper.getMainLooper
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import com.fenvabex.mdr.DocumentReaderSDK
import com.fenvabex.mdr.MDROutput
import com.fenvabex.mdr.enums.DocumentType
import com.fenvabex.mdr.enums.FeedbackStatus
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import res.Strings

@RunWith(RobolectricTestRunner::class)
class ScannerFragmentTest {
    /**
     * The listener appends to these lists while await reads them between looper runs;
     * copy-on-write lists let both sides work without a lock.
     */
    private val results = CopyOnWriteArrayList<Triple<FeedbackStatus, MDROutput?, String>>()
    private val captures = CopyOnWriteArrayList<Pair<Bitmap, Int>>()
    private val states = CopyOnWriteArrayList<Pair<DocumentType, Int>>()
    private val feedback = CopyOnWriteArrayList<String>()
    /**
     * Every call to show replaces the host, so tests always act on the most recent activity.
     */
    private lateinit var host: ActivityController<AppCompatActivity>

    @Before
    fun listen() {
        // These SDK settings are global and some tests change them, so each test resets them
        // first. With timeoutInSec at 0, no TIMEOUT result reaches the listener in the tests that
        // rely on COMPLETE.
        DocumentReaderSDK.readMRZPageOnly = false
        DocumentReaderSDK.timeoutInSec = 0
        DocumentReaderSDK.listener = object : DocumentReaderSDK.Listener {
            override fun onResult(status: FeedbackStatus, output: MDROutput?, message: String) {
                results += Triple(status, output, message)
            }

            override fun onCapture(bitmap: Bitmap, captureMode: Int) {
                captures += bitmap to captureMode
            }

            override fun onScannerState(documentType: DocumentType, side: Int) {
                states += documentType to side
            }

            override fun onScannerFeedback(message: String) {
                feedback += message
            }
        }
    }

    @Test
    fun passportAndVisaEndCompleteWithFrontAndFaceAfterAWrongDocument() {
        // Each document is shown after the wrong one, so the test sees both the expected-document
        // feedback and the completion.
        scanSinglePage(DocumentType.PASSPORT, PASSPORT, VISA, Strings.passportExpected)
        scanSinglePage(DocumentType.VISA, VISA, PASSPORT, Strings.visaExpected)
    }

    @Test
    fun idCardNeedsTheFrontThenABackOfTheSameGeneration() {
        val fragment = show(DocumentType.ID_CARD)
        fragment.restartScan()
        // A back shown before any front is refused with frontSideRequired, and the scanner stays
        // on side 1.
        deliver(frame(NEW_BACK, photo = false)) { said(Strings.frontSideRequired) in feedback }
        // An accepted front moves the scanner to side 2 of the ID card.
        deliver(frame(NEW_FRONT)) { DocumentType.ID_CARD to 2 in states }
        // The front survives this restart: the back accepted later still completes with
        // output.front set.
        fragment.restartScan()
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200))
        // A back from the other colour family is refused as a mismatch with the front already
        // taken.
        deliver(frame(OLD_BACK, photo = false)) { said(Strings.documentSidesMismatch) in feedback }
        deliver(frame(NEW_BACK, photo = false)) { results.isNotEmpty() }
        val (status, output) = results.single()
        assertEquals(FeedbackStatus.COMPLETE, status)
        assertNotNull(output!!.front)
        assertNotNull(output.back)
        // The face is cropped from the white photo drawn on the front, so its centre pixel is
        // white.
        assertEquals(Color.WHITE, centre(output.face!!))
        // Capture modes follow the sides in order: 1 for the front, then 2 for the back.
        assertEquals(listOf(1, 2), captures.map { it.second })
    }

    @Test
    fun mrzOnlyModeTakesTheBackAlone() {
        DocumentReaderSDK.readMRZPageOnly = true
        show(DocumentType.ID_CARD).restartScan()
        // In MRZ-only mode the scanner goes straight to side 2 and reports no other state.
        assertEquals(listOf(DocumentType.ID_CARD to 2), states)
        deliver(frame(OLD_BACK, photo = false)) { results.isNotEmpty() }
        val (status, output) = results.single()
        assertEquals(FeedbackStatus.COMPLETE, status)
        assertNull(output!!.front)
        assertNotNull(output.back)
        assertEquals(2, captures.single().second)
    }

    @Test
    fun unfinishedScansEndInErrorOrTimeout() {
        show(DocumentType.PASSPORT, permitted = false)
        val request = shadowOf(host.get()).lastRequestedPermission
        // Denying the request delivers an ERROR result with "Camera permission denied."
        host.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The host lost its configuration when the screen is restored.
        DocumentReaderSDK.documentType = null
        // Recreated with no document type, the fragment reports "Invalid document configuration."
        // as a second ERROR.
        host.recreate()
        shadowOf(getMainLooper()).idle()
        assertEquals(
            listOf(FeedbackStatus.ERROR to "Camera permission denied.", FeedbackStatus.ERROR to "Invalid document configuration."),
            results.map { it.first to it.third },
        )
        results.clear()
        DocumentReaderSDK.timeoutInSec = 1
        show(DocumentType.PASSPORT).restartScan()
        // No frame is delivered, so the only possible result within await's five seconds is the
        // one-second timeout.
        await { results.isNotEmpty() }
        assertEquals(FeedbackStatus.TIMEOUT, results.single().first)
    }

    @Test
    fun aScanResumedOnceEndsWithoutTheFirstTimeout() {
        DocumentReaderSDK.timeoutInSec = 2
        val fragment = show(DocumentType.PASSPORT)
        // Each resume asks for the permission again, and its grant starts the timeout again.
        host.pause().resume()
        shadowOf(getMainLooper()).idle()
        fragment.restartScan()
        deliver(frame(PASSPORT)) { results.isNotEmpty() }
        // The sleep runs past the two-second timeout started before the pause; if that timeout
        // were still live, a TIMEOUT would follow COMPLETE.
        Thread.sleep(2500)
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(FeedbackStatus.COMPLETE), results.map { it.first })
    }

    @Test
    fun captureDocumentImageHandsOnThePreviewOnceTheScanRuns() {
        val fragment = show(DocumentType.PASSPORT)
        val preview = frame(Color.BLACK, photo = false)
        // The preview arrives before the scan starts. captureDocumentImage then captures nothing
        // until restartScan, and afterwards it hands on that very bitmap with mode 1.
        ProcessCameraProvider.instance.deliver(preview)
        fragment.captureDocumentImage()
        assertTrue(captures.isEmpty())
        fragment.restartScan()
        fragment.captureDocumentImage()
        assertSame(preview, captures.single().first)
        assertEquals(1, captures.single().second)
    }

    private fun scanSinglePage(type: DocumentType, document: Int, other: Int, expected: Int) {
        // Only results is cleared, so captures and states build up across both calls in one test;
        // that is why the checks read their last entries.
        results.clear()
        show(type).restartScan()
        assertEquals(type to 1, states.last())
        deliver(frame(other)) { said(expected) in feedback }
        deliver(frame(document)) { results.isNotEmpty() }
        val (status, output) = results.single()
        assertEquals(FeedbackStatus.COMPLETE, status)
        assertNotNull(output!!.front)
        assertNull(output.back)
        assertEquals(Color.WHITE, centre(output.face!!))
        assertEquals(1, captures.last().second)
    }

    /** Shows the scanner in an activity, as a host does, and lays it out. */
    private fun show(type: DocumentType, permitted: Boolean = true): ScannerFragment {
        DocumentReaderSDK.documentType = type
        // Granting the permission before the fragment attaches means no request is raised;
        // unfinishedScansEndInErrorOrTimeout skips this so that it can answer the request itself.
        if (permitted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val fragment = ScannerFragment()
        // commitNow attaches the fragment synchronously, and idling the looper runs the work it
        // posts, such as the permission check.
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(getMainLooper()).idle()
        return fragment
    }

    /** A document of one colour with a white photo on its left. */
    private fun frame(color: Int, photo: Boolean = true) = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply {
        eraseColor(color)
        if (photo) Canvas(this).drawRect(50f, 70f, 110f, 150f, Paint().apply { this.color = Color.WHITE })
    }

    /**
     * Gives the camera a frame and waits until the host hears what [heard] looks for. The scanner
     * drops frames that come within 10 ms of the last one (or of its start), so it waits past that.
     */
    private fun deliver(frame: Bitmap, heard: () -> Boolean) {
        Thread.sleep(20)
        ProcessCameraProvider.instance.deliver(frame)
        await(heard)
    }

    private fun await(heard: () -> Boolean) {
        // The loop waits at most five seconds, idling the main looper every 20 ms so that posted
        // listener calls run; the final assert fails the test if the condition never held.
        val deadline = System.currentTimeMillis() + 5000
        do {
            Thread.sleep(20)
            shadowOf(getMainLooper()).idle()
        } while (!heard() && System.currentTimeMillis() < deadline)
        assertTrue(heard())
    }

    /**
     * Feedback is compared as resolved text, so string resource ids are turned into their strings
     * first.
     */
    private fun said(resId: Int) = RuntimeEnvironment.getApplication().getString(resId)

    /**
     * The output images are Base64-encoded strings; the helper decodes one and reads its middle
     * pixel.
     */
    private fun centre(image: String) = Base64.decode(image, Base64.DEFAULT).let { bytes ->
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size).run { getPixel(width / 2, height / 2) }
    }

    private companion object {
        val PASSPORT = Color.rgb(128, 0, 32)
        val VISA = Color.rgb(224, 192, 0)
        val NEW_FRONT = Color.rgb(0, 128, 128)
        val NEW_BACK = Color.rgb(128, 192, 255)
        val OLD_BACK = Color.rgb(160, 224, 160)
    }
}
