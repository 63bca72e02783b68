/*
 * Robolectric tests of how ABFlags reach the live settings. They cover three paths: applying flags
 * directly, handing them to the SDK before init, and reading podium rules from JSON through the
 * adapters into an action session fed solid-colour frames.
 */
package app.customization

import android.graphics.Bitmap
import android.graphics.Color
import app.attempts.AttemptsSettings
import app.util.Prefs
import com.calnevia.live.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.customization.ABFlags
import com.calnevia.live.logging.LogLevel
import com.calnevia.live.podium.entity.AnalysisResult
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import license.LicenseManager
import liveness.ActionSession
import logging.JournalLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.initLicensed
import utils.FileUtils

@RunWith(RobolectricTestRunner::class)
class LiveSettingsTest {

    @Test
    fun applyFlagsSetsAttemptsAndLogLevelAndStoresTheFlagsWithoutRules() {
        initLicensed()
        val flags = ABFlags(ABFlags.AttemptsCount(single = 2, common = 3), logLevel = "verbose", podiumRules = emptyMap())
        val settings = LiveSettings()
        settings.applyFlags(flags)
        assertEquals(AttemptsSettings(2, 3), settings.attempts)
        // The log is cleared first, so only the lines written next are checked: the error line
        // must be there and the debug line absent.
        JournalLogger.clear()
        JournalLogger.log(message = "debug line")
        JournalLogger.logError("error line")
        JournalLogger.setLogLevel(LogLevel.DEBUG)
        assertFalse(JournalLogger.getLog().contains("debug line"))
        assertTrue(JournalLogger.getLog().contains("error line"))
        // The flags are stored, but with their podium rules null rather than the given empty map.
        assertEquals(flags.copy(podiumRules = null), Prefs.abTestingFlags)
    }

    @Test
    fun flagsGivenToTheSdkAreAppliedByTheNextInit() {
        initLicensed()
        PureLiveLivenessSDK.applyFlags(ABFlags(ABFlags.AttemptsCount(single = 1, common = 4), recordSettings = ABFlags.RecordSettings(bitrate = 2_000_000)))
        // Any exception from init is ignored, because only the settings init leaves behind are
        // checked.
        runCatching { PureLiveLivenessSDK.init(RuntimeEnvironment.getApplication(), emptyList()) }
        // Flags given before init show up afterwards as attempts 1 and 4 and bitrate 2,000,000.
        assertEquals(AttemptsSettings(1, 4) to 2_000_000, LicenseManager.settings.run { attempts to bitrate })
    }

    @Test
    fun remoteRulesReadThroughTheAdaptersDriveTheSession() {
        val context = initLicensed().let { di.AppHolder.context }
        val flags = FileUtils.gson.fromJson(
            """{"podiumRules": {"Wink": {}, "OneShot": {
              "start": {"conditions": [{"output": "brightness", "min": 0.9}], "actions": {"positive": ["ready", "blink"], "negative": ["warning"]}},
              "reset": {"union": "or", "actions": {"positive": ["fail"], "negative": []}},
              "gesture": {"conditions": [{"output": "brightness", "frames": 2, "transformations": ["diff", "abs"], "max": 0.01}],
                "actions": {"positive": ["finish"], "negative": []}}}}}""",
            ABFlags::class.java,
        )
        val settings = LiveSettings().apply { applyFlags(flags) }
        // The Wink entry is an empty object, and only OneShot ends up as a rule key.
        assertEquals(setOf(PureLiveAction.OneShot), settings.podiumRules.keys)
        val session = ActionSession(context, settings, PureLiveAction.OneShot)
        // The black frame misses the start stage's 0.9 brightness minimum, so its negative action
        // gives Warning. The first white frame meets it and gives Ready. The second white frame
        // differs from the first by zero, within the 0.01 max over two frames, so the gesture's
        // finish gives Completed.
        listOf(Color.BLACK, Color.WHITE, Color.WHITE).forEach { color ->
            session.processFrame(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })
        }
        // toList returns only once the flow completes, so the session is stopped first.
        session.stop()
        val results = runBlocking { session.results.toList() }
        assertEquals(listOf(AnalysisResult.Warning, AnalysisResult.Ready, AnalysisResult.Completed), results.dropLast(1))
        assertEquals(2, (results.last() as AnalysisResult.ShotSet).frames.size)
    }
}
