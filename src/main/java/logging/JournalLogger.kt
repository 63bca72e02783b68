/*
 * Every line goes through write. write drops lines below the current level (DEBUG by default) and
 * appends the rest under the object lock. Events become JSON entries stamped with the current
 * session id, action id and time. getLog returns an empty string whenever the file cannot be read.
 */
package logging

import app.logging.LoggerSettings
import app.util.FileHelper
import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.logging.LogLevel
import utils.FileUtils

/**
 * The SDK's journal: plain lines and JSON events, appended to FileHelper.getLogFile(). A write that
 * fails (e.g. before the SDK has a context) is dropped.
 */
object JournalLogger {
    private const val TAG = "PureLiveLivenessSDK"
    private var level = LogLevel.DEBUG
    private var sessionId: String? = null
    private var actionId: String? = null

    fun setLogLevel(level: LogLevel) {
        this.level = level
    }

    fun applySettings(settings: LoggerSettings) = setLogLevel(settings.logLevel)

    /**
     * Only writes a log line; setSessionId is what tags later events.
     */
    fun startSession(sessionId: String) = logInfo(TAG, "session $sessionId started")

    /**
     * Clearing the action id keeps an action set during an earlier session from tagging events in
     * the new one.
     */
    fun setSessionId(sessionId: String) {
        this.sessionId = sessionId
        actionId = null
    }

    fun setActionId(actionId: String) {
        this.actionId = actionId
    }

    fun log(tag: String = TAG, message: String?) = write(LogLevel.DEBUG, "$tag: $message")

    fun logInfo(tag: String, message: String) = write(LogLevel.INFO, "$tag: $message")

    fun logError(message: String) = write(LogLevel.ERROR, "$TAG: $message")

    fun logEvent(type: JournalEntry.Type, payload: JournalEntry.Payload) = writeEvent(type.key, payload)

    fun log(event: JournalEntry.Event, payload: JournalEntry.Payload) = writeEvent(event.key, payload)

    // An event Gson can't write (a NaN value) is dropped like a failed write.
    private fun writeEvent(key: String, payload: JournalEntry.Payload) {
        runCatching { FileUtils.gson.toJson(JournalEntry(key, sessionId, actionId, System.currentTimeMillis(), payload)) }
            .onSuccess { write(LogLevel.INFO, it) }
    }

    @Synchronized
    private fun write(level: LogLevel, line: String) {
        // A line whose level sorts below the threshold is skipped before the file is touched.
        if (level < this.level) return
        runCatching { FileHelper.getLogFile().appendText(line + "\n") }
    }

    fun getLog(): String = runCatching { FileHelper.getLogFile().readText() }.getOrDefault("")

    @Synchronized
    fun clear() {
        // Truncates the file rather than deleting it, under the same lock as the appends.
        runCatching { FileHelper.getLogFile().writeText("") }
    }
}
