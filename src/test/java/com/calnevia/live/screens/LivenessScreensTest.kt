/*
 * Robolectric tests that drive the liveness activity and fragment end to end with camera shadows.
 * They cover the result codes the screens finish with, toolbar and locale customization, where the
 * progress bar sits, and lens and error listener settings. They also cover the example host's
 * OneShot run and closing or denying the camera permission. Helpers build the activity from the
 * SDK's start intent and wait for it to finish.
 */
package com.calnevia.live.screens

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import app.customization.ColorSpec
import app.customization.ToolbarCustomization
import app.customization.UiCustomization
import app.util.DeviceInfo
import com.calnevia.live.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.security.model.LicensePayload
import example.ExampleHost
import media.MediaItem
import media.MediaKind
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import res.R
import testing.CameraOutputs
import testing.frontCamera
import testing.initLicensed
import testing.showFace
import testing.waitFor
import java.util.Locale
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraOutputs::class])
class LivenessScreensTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun open(vararg actions: PureLiveAction) = Robolectric
        .buildActivity(LivenessActivity::class.java, PureLiveLivenessSDK.createStartIntent(context, actions.toList())).setup().get()

    /**
     * Waits until the activity is finishing, then returns its shadow to read the result code and
     * intent.
     */
    private fun Activity.finished() = waitFor { isFinishing }.let { shadowOf(this) }

    @Test
    fun activityReturnsTheCheckResultAndShowsTheCustomization() {
        initLicensed()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // Before frontCamera is called, the scan finishes with code 8.
        assertEquals(8, open(PureLiveAction.Scan).finished().resultCode)

        frontCamera()
        PureLiveLivenessSDK.setUiCustomization(UiCustomization(ToolbarCustomization(
            titleText = "Selfie", titleColor = ColorSpec.Common(Color.RED), titleFontStyle = Typeface.ITALIC, isTitleCentered = false,
        )))
        PureLiveLivenessSDK.setLocale(Locale.FRANCE)
        // With no actions the check finishes with RESULT_OK and an empty media array.
        val screen = open()
        val result = screen.finished()
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertArrayEquals(emptyArray(), result.resultIntent.getSerializableExtra("com.calnevia.live.MEDIA_RESULT") as Array<*>)
        val title = screen.findViewById<TextView>(R.id.title)
        assertEquals("Selfie" to Color.RED, title.text to title.currentTextColor)
        assertTrue(title.typeface.isItalic)
        // Not centred: at the start, after the close button.
        assertEquals(screen.findViewById<View>(R.id.closeButton).right, title.left)
        // The locale set on the SDK is read back from the wrapped context's configuration.
        assertEquals(Locale.FRANCE, screen.wrappedContext!!.resources.configuration.locales[0])
        val version = screen.findViewById<TextView>(R.id.versionLabel)
        // With the default licence the version label is visible and shows the app version.
        assertEquals(true to DeviceInfo.appVersion, version.isVisible to version.text)
    }

    /** On a phone's screen, with the licence hiding the version label. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun progressShowsBelowTheHintOnceTheScanStarts() {
        initLicensed(LicensePayload.Features(onDeviceLiveness = true, showVersionNumber = false))
        frontCamera()
        // use closes the controller when the block ends, which takes the activity down.
        Robolectric.buildActivity(LivenessActivity::class.java, PureLiveLivenessSDK.createStartIntent(context, listOf(PureLiveAction.Scan)))
            .setup().use { controller ->
                val screen = controller.get()
                val progress = screen.findViewById<View>(R.id.progress)
                assertFalse(progress.isVisible)
                // showFace feeds frames to the preview until the progress bar appears, and idling
                // then lets posted layout work finish.
                showFace(screen.findViewById(R.id.preview)) { progress.isVisible }
                shadowOf(getMainLooper()).idle()
                // On a 360x640 dp screen the bar must start no higher than the bottoms of both the
                // hint and the toolbar.
                assertTrue(progress.top >= screen.findViewById<View>(R.id.centerHint).bottom)
                assertTrue(progress.top >= screen.findViewById<View>(R.id.toolbar).bottom)
            }
    }

    @Test
    fun hostSettingsPickTheLensAndHearTheErrors() {
        initLicensed()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // A front camera that gives no stream sizes: opening it fails.
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        // Errors go to the listener set on the SDK. Exactly one, a NullPointerException, is
        // expected along with code 3.
        val errors = mutableListOf<Throwable>()
        PureLiveLivenessSDK.setErrorListener { errors += it }
        assertEquals(3, open(PureLiveAction.Scan).finished().resultCode)
        assertTrue(errors.single() is NullPointerException)

        // With only a front camera added, asking for the back camera ends with code 9.
        PureLiveLivenessSDK.setUseBackCamera(true)
        assertEquals(9, open(PureLiveAction.Scan).finished().resultCode)
    }

    /** The example host's run: a OneShot check on the frames the camera gives. */
    @Test
    fun oneShotCheckReturnsItsFramesArchive() {
        // ExampleHost runs the OneShot check, and its result carries exactly one frame-media item.
        val oneShot = ExampleHost().oneShotCheck()
        assertEquals(Activity.RESULT_OK, oneShot.resultCode)
        val media = (oneShot.resultIntent.getSerializableExtra("com.calnevia.live.MEDIA_RESULT") as Array<*>).single() as MediaItem.OnDeviceFrameMedia
        assertEquals(MediaKind.VideoSelfieOneShot, media.kind)
        // The gesture holds once five frames show the face: those five are the archive.
        assertEquals(5, ZipFile(media.path).use { it.size() })
    }

    @Test
    fun closeAndDenialEndTheScreens() {
        initLicensed()
        frontCamera()
        val closed = open(PureLiveAction.Scan)
        // Pressing close ends the activity with code 13.
        closed.findViewById<View>(R.id.closeButton).performClick()
        assertEquals(13, closed.finished().resultCode)

        shadowOf(context).denyPermissions(Manifest.permission.CAMERA)
        val denied = open(PureLiveAction.Scan)
        val request = shadowOf(denied).lastRequestedPermission
        // The denial is delivered by hand through onRequestPermissionsResult, using the request
        // the activity actually made.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val result = denied.finished()
        // A denial cancels with no result intent at all.
        assertEquals(Activity.RESULT_CANCELED to null, result.resultCode to result.resultIntent)

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var published: Bundle? = null
        // The fragment reports through the fragment result API under the request key instead of an
        // activity result.
        host.supportFragmentManager.setFragmentResultListener("com.calnevia.live.REQUEST_CODE", host) { _, bundle -> published = bundle }
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, PureLiveLivenessSDK.createFragment(listOf(PureLiveAction.Scan))).commitNow()
        host.findViewById<View>(R.id.closeButton).performClick()
        // Idling lets queued result delivery and fragment removal run before the checks.
        shadowOf(getMainLooper()).idle()
        assertEquals(13, published?.getInt("com.calnevia.live.EXTRA_RESULT_CODE"))
        // After closing, the fragment has removed itself from its host.
        assertTrue(host.supportFragmentManager.fragments.isEmpty())
    }
}
