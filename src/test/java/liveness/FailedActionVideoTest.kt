/*
 * Checks the handling of failed-action videos in a debuggable app with saveFailedActionVideo on.
 * openCamera wires the presenter to AnalysisServer and waits until the CameraOutputs shadow has
 * two outputs. cameraFrame feeds face or no-face frames to the camera. In the first test a failed
 * Scan's recording is sent with debug metadata and then deleted from oz_video. In the second, the
 * video of a passed Scan stays with the results even though the OneShot after it fails once.
 */
package liveness

import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.graphics.SurfaceTexture
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.network.ApiFactory
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.customization.ABFlags
import license.LicenseManager
import media.MediaItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import res.Strings
import server.AnalysisServer
import testing.CameraOutputs
import testing.cameraFrame
import testing.frontCamera
import testing.initLicensed
import testing.waitFor
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraOutputs::class])
class FailedActionVideoTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The getter lists the directory again on every read, so waitFor sees files appear and
     * disappear.
     */
    private val videos get() = context.getDir("oz_video", 0).list()!!

    /**
     * A presenter for [actions] on a debuggable app that keeps failed action videos, sending them
     * to the analysis stand-in; the front camera is open when it returns.
     */
    private fun openCamera(actions: List<PureLiveAction>, view: LivenessView): LivenessPresenter {
        initLicensed()
        frontCamera()
        // Both the debuggable flag and the saveFailedActionVideo flag are set before the presenter
        // is built.
        context.applicationInfo.flags = context.applicationInfo.flags or FLAG_DEBUGGABLE
        LicenseManager.settings.flags = ABFlags(saveFailedActionVideo = true)
        // Port 0 lets AnalysisServer choose a free port, which goes into the base URL.
        ApiFactory.baseUrl = "http://localhost:${AnalysisServer.start(0).address.port}/"
        val presenter = LivenessPresenter(view)
        presenter.initialize(context, actions, ProcessLifecycleOwner.get().lifecycleScope)
        presenter.setStartTime(1)
        // The list is emptied before the camera opens, so the count of two below covers only this
        // session's outputs.
        CameraOutputs.outputs = emptyList()
        presenter.openCamera(SurfaceTexture(0))
        waitFor { CameraOutputs.outputs.size == 2 }
        return presenter
    }

    @Test
    fun failedActionVideoIsSentInDebugModeAndThenDeleted() {
        // A view that ignores every call; this test reads only the server and the video directory.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LivenessView::class.java)) { _, _, _ -> null } as LivenessView
        val presenter = openCamera(listOf(PureLiveAction.Scan), view)

        cameraFrame(face = true)
        // One face frame starts the Scan recording, so a file appears in oz_video.
        waitFor { videos.size == 1 }
        cameraFrame(face = false)
        // A frame with no face fails the Scan; its video is uploaded to AnalysisServer and then
        // removed.
        waitFor { AnalysisServer.analyses.isNotEmpty() && videos.isEmpty() }

        val parts = AnalysisServer.analyses.values.single().associate { it.name to it.content }
        // The upload has three parts in this order: payload, metadata, then the video under
        // VideoSelfieScan.
        assertEquals(listOf("payload", "metadata", "VideoSelfieScan"), parts.keys.toList())
        assertEquals("""{"debug_type":"action_failed"}""", String(parts.getValue("metadata")))
        // The codec shadow passes frames through: one NV21 frame was recorded.
        assertEquals(16 * 12 * 3 / 2, parts.getValue("VideoSelfieScan").size)
        presenter.onDestroy()
    }

    @Test
    fun aKeptVideoStaysWithTheResultsWhenALaterActionFails() {
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        // Calls may come from other threads while waitFor reads, so every call's name and
        // arguments are recorded under the list's lock.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LivenessView::class.java)) { _, method, args ->
            synchronized(calls) { calls += method.name to args.orEmpty().toList() }
            null
        } as LivenessView
        // A call matches if its name is equal and its first arguments equal the ones given, so
        // called("onResult") matches any onResult.
        fun called(name: String, vararg args: Any?) = synchronized(calls) { calls.any { it.first == name && it.second.take(args.size) == args.toList() } }
        val presenter = openCamera(listOf(PureLiveAction.Scan, PureLiveAction.OneShot), view)

        // The Scan is kept, then the OneShot fails once and passes.
        waitFor(step = { cameraFrame() }) { called("showHint", Strings.hintOneShot) }
        cameraFrame(face = false)
        waitFor { called("showMessage", Strings.failure) }
        waitFor(step = { cameraFrame() }) { called("onResult") }

        // onResult's first two arguments are the code and the media list.
        val (code, media) = synchronized(calls) { calls.single { it.first == "onResult" }.second }
        // -1 is the value of Activity.RESULT_OK.
        assertEquals(-1, code)
        // Every media file still exists, so the OneShot's failure did not delete the Scan video
        // that was kept.
        assertTrue((media as List<*>).all { (it as MediaItem).file.exists() })
        presenter.onDestroy()
    }
}
