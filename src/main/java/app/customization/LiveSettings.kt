/*
 * Holds the mutable settings for a live session, together with values derived from the A/B flags.
 * applyFlags turns incoming flags into attempts settings, a log level and podium rules. It then
 * stores the flags and saves them to preferences without the podium rules. The derived getters
 * read flags on every call, so they follow the last flags applied. Setting monitor passes the new
 * settings to the logger before storing them.
 */
package app.customization

import android.graphics.ImageFormat
import android.util.Size
import app.attempts.AttemptsSettings
import app.common.applyPodiumRules
import app.common.jsonValue
import app.logging.LoggerSettings
import app.output.OutputSettings
import app.podium.PodiumRulesConverter
import app.util.Prefs
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.customization.ABFlags
import com.calnevia.live.logging.LogLevel
import com.calnevia.live.podium.entity.StageContainer
import core.ErrorListener
import logging.JournalLogger
import java.util.Locale

class LiveSettings(
    internal val preferences: Prefs = Prefs,
    internal val logger: JournalLogger = JournalLogger
) {
    internal var attempts: AttemptsSettings? = null

    internal var startTime: Long? = null

    internal var locale: Locale? = null

    internal var state: UiCustomization = UiCustomization()

    internal var recording: Boolean = false

    /**
     * The logger gets the new settings before the field is assigned, so the two always match.
     */
    internal var monitor: LoggerSettings = LoggerSettings()
        set(value) {
            logger.applySettings(value)
            field = value
        }

    internal var uploading: Boolean = false

    internal var output: OutputSettings? = null

    /**
     * Two attempts with no timeout, which the constructor accepts because it allows counts from 1
     * to 5 and timeouts of zero or more.
     */
    internal var uploadSettings: PureLiveUploadMediaSettings = PureLiveUploadMediaSettings(
        attemptsCount = 2,
        attemptsTimeout = 0
    )

    internal var flags: ABFlags = ABFlags()

    internal var defaultShortDuration: Int? = null

    /** Rules that replace the SDK's default ones, by action. */
    internal var podiumRules: Map<PureLiveAction, StageContainer> = emptyMap()

    internal var useBackCamera: Boolean = false

    internal var imageFormat: Int = ImageFormat.YUV_420_888

    internal var errorListener: ErrorListener? = null

    /**
     * Falls back to 10,000,000 when the flags carry no record bitrate.
     */
    internal val bitrate get() = flags.recordSettings?.bitrate ?: 10_000_000

    internal val isMultipleOutputsDisallowed get() = flags.disallowMultipleOutputs ?: true

    internal val isOptimizeSemiPlanar get() = flags.optimizeSemiPlanar ?: true

    /**
     * Returns null unless both sides are given, and puts the larger side first, so 720 by 1280
     * gives Size(1280, 720).
     */
    internal val resolution: Size? get() {
        val width = flags.recordSettings?.resolution?.width ?: return null
        val height = flags.recordSettings?.resolution?.height ?: return null
        return when {
            width > height -> Size(width, height)
            else -> Size(height, width)
        }
    }

    internal val isSaveFailedActionVideo get() = flags.saveFailedActionVideo ?: false

    internal val isSendBestShot get() = flags.sendBestShot ?: false

    internal val isSendOnDeviceFrames get() = flags.sendOnDeviceFrames ?: false

    /**
     * The flag value takes priority over defaultShortDuration, and a result of zero or less
     * becomes null, so 0 gives null and 3 gives 3.
     */
    internal val shortActionDuration get() = (flags.shortActionDuration ?: defaultShortDuration)?.let { duration -> if (duration > 0) duration else null }

    internal fun applyFlags(abFlags: ABFlags?) {
        // A null argument leaves every setting unchanged.
        abFlags ?: return
        abFlags.attemptsCount?.let { attemptsCount ->
            attempts = AttemptsSettings(attemptsCount.single, attemptsCount.common)
        }
        // A level string that LogLevel.fromString cannot match falls back to ERROR.
        abFlags.logLevel?.let { logLevel ->
            logger.setLogLevel(LogLevel.fromString(logLevel) ?: LogLevel.ERROR)
        }
        abFlags.podiumRules?.let { podiumRules ->
            applyPodiumRules(PodiumRulesConverter.convert(podiumRules))
        }
        flags = abFlags
        // The stored copy leaves out the podium rules
        preferences.putValues(jsonValue(Prefs.KEY_AB_TESTING_CONFIGS, abFlags.copy(podiumRules = null)))
    }
}
