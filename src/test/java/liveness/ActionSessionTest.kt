/*
 * Runs ActionSession and LivenessPresenter on drawn bitmaps instead of a camera, moving time with
 * ShadowSystemClock. judge feeds frames, stops the session and collects its results flow, so a
 * whole run reads as one list. The first test checks the default rules for Scan and OneShot, and a
 * timeout after 16 seconds. The second checks that the presenter retries a timed-out action up to
 * the action limit and then gives up. It also checks that the view hears nothing after onDestroy.
 */
package liveness

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper.getMainLooper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.attempts.AttemptsSettings
import app.customization.AnimatedIconBase
import app.customization.LiveSettings
import app.podium.PodiumRulesConverter
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.podium.entity.AnalysisResult
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import media.MediaItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import res.Strings
import testing.initLicensed
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActionSessionTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A light oval "face", half the frame wide and centred, on a dark background; none when [face] is false. */
    private fun frame(face: Boolean = true) = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).apply {
            drawColor(Color.DKGRAY)
            if (face) drawOval(60f, 80f, 180f, 240f, Paint().apply { color = Color.rgb(230, 190, 160) })
        }
    }

    /** Everything the session says about the frames, without the gesture's "hold still" notices. */
    private fun ActionSession.judge(vararg frames: Bitmap): List<AnalysisResult> {
        frames.forEach(::processFrame)
        // stop comes before collecting because toList returns only once the results flow
        // completes.
        stop()
        return runBlocking { results.toList() }.filter { it != AnalysisResult.Notice }
    }

    @Test
    fun defaultRulesJudgeDrawnFrames() {
        initLicensed()
        val face = frame()
        val scan = ActionSession(context, LiveSettings(), PureLiveAction.Scan)
        // The expected failure is the Scan rule's reset entry from the default rules, compared as
        // a value.
        val reset = PodiumRulesConverter.defaultRules(context).getValue(PureLiveAction.Scan).reset
        // Losing the face after Ready fails the action with the reset rule. Ten further face
        // frames then bring it back to Ready and through to completion and the finished recording.
        assertEquals(
            listOf(PureLiveAction.Scan.hint, AnalysisResult.Ready, AnalysisResult.Failed(reset), AnalysisResult.Ready, AnalysisResult.Completed, AnalysisResult.RecordFinished),
            scan.judge(frame(face = false), face, frame(face = false), *Array(10) { face }),
        )
        assertEquals(Strings.failure, reset.messageResId)

        val oneShot = ActionSession(context, LiveSettings(), PureLiveAction.OneShot).judge(*Array(5) { face })
        // OneShot ends with a ShotSet after Completed; that set holds all five frames it was
        // given.
        assertEquals(listOf(AnalysisResult.Ready, AnalysisResult.Completed), oneShot.dropLast(1))
        assertEquals(5, (oneShot.last() as AnalysisResult.ShotSet).frames.size)

        val late = ActionSession(context, LiveSettings(), PureLiveAction.Scan)
        // The clock moves 16 seconds between creating the session and its first frame, so that
        // frame gives only a Timeout.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16))
        assertEquals(listOf(AnalysisResult.Timeout), late.judge(face))
    }

    @Test
    fun presenterRetriesATimeoutUntilTheActionLimitThenGivesUp() {
        initLicensed()
        val codes = mutableListOf<Int>()
        var retries = 0
        val view = object : LivenessView {
            override fun onResult(code: Int, media: List<MediaItem>?, error: String?) { codes += code }
            override fun setProcessing(processing: Boolean) = Unit
            override fun showHint(message: Int, animation: AnimatedIconBase?) = Unit
            override fun showMessage(message: Int) = Unit
            override fun updateIndicator(progress: Float) = Unit
            override fun setProgress(progress: Float) = Unit
            override fun onScanStarted() = Unit
            override fun onScanFailed() = Unit
            override fun onRetry() { retries++ }
        }
        // Each action may be tried twice, with no limit on total attempts.
        val settings = LiveSettings().apply { attempts = AttemptsSettings(maxActionAttempts = 2, maxTotalAttempts = null) }
        val presenter = LivenessPresenter(view, settings = settings)
        presenter.setStartTime(1)
        // Robolectric has no camera, so checkCamera reports 8; the session still runs.
        presenter.initialize(context, listOf(PureLiveAction.Scan), ProcessLifecycleOwner.get().lifecycleScope)
        // No camera delivers frames here, so the test hands them to the presenter's session.
        val session = LivenessPresenter::class.java.getDeclaredField("actionSession")
            .apply { isAccessible = true }.get(presenter) as ActionSession
        // Each pass moves past the timeout and then hands in a frame. The first timeout is
        // retried, and the second reaches the action limit, so the presenter gives up and reports
        // 4 after the camera check's 8.
        repeat(2) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(16))
            session.processFrame(frame())
            // Idling runs the view calls the presenter posts to the main looper.
            shadowOf(getMainLooper()).idle()
        }
        assertEquals(1, retries)
        assertEquals(listOf(8, 4), codes)
        presenter.onDestroy()
        // The destroyed presenter's session takes no more frames, and it hears nothing more.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16))
        session.processFrame(frame())
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(8, 4), codes)
    }
}
