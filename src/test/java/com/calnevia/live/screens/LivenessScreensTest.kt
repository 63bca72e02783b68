package com.calnevia.live.screens

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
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
import example.ExampleHost
import license.LicenseManager
import media.MediaItem
import media.MediaKind
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import res.R
import testing.CameraOutputs
import testing.frontCamera
import testing.initLicensed
import testing.waitFor
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraOutputs::class])
class LivenessScreensTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun open(vararg actions: PureLiveAction) = Robolectric
        .buildActivity(LivenessActivity::class.java, PureLiveLivenessSDK.createStartIntent(context, actions.toList())).setup().get()

    private fun Activity.finished() = waitFor { isFinishing }.let { shadowOf(this) }

    @Test
    fun activityReturnsTheCheckResultAndShowsTheCustomization() {
        initLicensed()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(8, open(PureLiveAction.Scan).finished().resultCode)

        frontCamera()
        LicenseManager.settings.state = UiCustomization(ToolbarCustomization(titleText = "Selfie", titleColor = ColorSpec.Common(Color.RED)))
        val screen = open()
        val result = screen.finished()
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertArrayEquals(emptyArray(), result.resultIntent.getSerializableExtra("com.calnevia.live.MEDIA_RESULT") as Array<*>)
        val title = screen.findViewById<TextView>(R.id.title)
        assertEquals("Selfie" to Color.RED, title.text to title.currentTextColor)
        val version = screen.findViewById<TextView>(R.id.versionLabel)
        assertEquals(true to DeviceInfo.appVersion, version.isVisible to version.text)
    }

    /** The example host's run: a OneShot check on the frames the camera gives. */
    @Test
    fun oneShotCheckReturnsItsFramesArchive() {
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
        closed.findViewById<View>(R.id.closeButton).performClick()
        assertEquals(13, closed.finished().resultCode)

        shadowOf(context).denyPermissions(Manifest.permission.CAMERA)
        val denied = open(PureLiveAction.Scan)
        val request = shadowOf(denied).lastRequestedPermission
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val result = denied.finished()
        assertEquals(Activity.RESULT_CANCELED to null, result.resultCode to result.resultIntent)

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var published: Bundle? = null
        host.supportFragmentManager.setFragmentResultListener("com.calnevia.live.REQUEST_CODE", host) { _, bundle -> published = bundle }
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, PureLiveLivenessSDK.createFragment(listOf(PureLiveAction.Scan))).commitNow()
        host.findViewById<View>(R.id.closeButton).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(13, published?.getInt("com.calnevia.live.EXTRA_RESULT_CODE"))
        assertTrue(host.supportFragmentManager.fragments.isEmpty())
    }
}
