/*
 * Checks the journal log screen and the journal behind it under Robolectric. Each test starts from
 * an empty journal at DEBUG level. The first fills the journal through JournalLogger, opens
 * LogActivity and drives its copy and clear buttons. The second clicks clear while AppHolder has
 * no context, and passes if nothing throws. The last reads the journal text directly to check
 * level filtering and the JSON form of events.
 */
package com.calnevia.live.screens

import android.content.ClipboardManager
import android.os.Looper.getMainLooper
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.calnevia.live.PureLiveLivenessSDK
import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.logging.LogLevel
import com.google.gson.JsonParser
import di.AppHolder
import logging.JournalLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import res.R
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LogActivityTest {

    @Before
    fun startWithAnEmptyJournal() {
        // init with an empty source list throws a LicenseException, as LicenseLoadingTest checks,
        // so runCatching keeps that from failing the setup of every test here.
        runCatching { PureLiveLivenessSDK.init(RuntimeEnvironment.getApplication(), emptyList()) }
        // The level is set back on every run because
        // levelDropsLowerLinesAndEventsCarryTypeSessionAndPayload raises it to INFO, and at INFO
        // plain log lines are dropped.
        JournalLogger.setLogLevel(LogLevel.DEBUG)
        JournalLogger.clear()
    }

    @Test
    fun showsCopiesAndClearsTheJournal() {
        JournalLogger.log("Camera", "opened")
        JournalLogger.logError("failed")
        // Three hundred more lines make the text taller than the ScrollView, so scrolling to the
        // end has to move it.
        repeat(300) { JournalLogger.log("Line", "$it") }
        Robolectric.buildActivity(LogActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val logText = activity.findViewById<TextView>(R.id.logText)
            // Each entry is shown as "tag: message" on its own line, in the order it was logged;
            // logError supplies the SDK's own tag.
            assertTrue(logText.text.startsWith("Camera: opened\nPureLiveLivenessSDK: failed\nLine: 0\n"))
            // The screen opens at the end of the log.
            shadowOf(getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS)
            val scrollView = activity.findViewById<ScrollView>(R.id.scrollView)
            // A positive scrollY shows the view moved, and being unable to scroll further down
            // shows it stopped at the bottom.
            assertTrue(scrollView.scrollY > 0)
            assertFalse(scrollView.canScrollVertically(1))

            activity.findViewById<Button>(R.id.copyButton).performClick()
            val clipboard = activity.getSystemService(ClipboardManager::class.java)
            // Copy puts exactly the shown text into the first item of the primary clip.
            assertEquals(logText.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())

            activity.findViewById<Button>(R.id.clearButton).performClick()
            assertEquals("", logText.text.toString())
            // Clear empties the journal itself, not only the view.
            assertEquals("", JournalLogger.getLog())
        }
    }

    @Test
    fun clearingBeforeTheSdkHasAContextDoesNothing() {
        // Reflection writes null straight into AppHolder's context field. The test then passes if
        // the click below does not throw, and the public setter restores the context afterwards.
        AppHolder::class.java.getDeclaredField("context").apply { isAccessible = true }.set(AppHolder, null)
        Robolectric.buildActivity(LogActivity::class.java).setup().use { controller ->
            controller.get().findViewById<Button>(R.id.clearButton).performClick()
        }
        AppHolder.context = RuntimeEnvironment.getApplication()
    }

    @Test
    fun levelDropsLowerLinesAndEventsCarryTypeSessionAndPayload() {
        // At INFO, the plain log line below is dropped, while the event logged after it is still
        // kept.
        JournalLogger.setLogLevel(LogLevel.INFO)
        JournalLogger.log("Camera", "dropped")
        JournalLogger.setSessionId("session-1")
        JournalLogger.logEvent(JournalEntry.Type.ACTION_START, JournalEntry.Payload(action = "Scan"))

        // Empty strings are filtered out so that a trailing newline is not counted as a line; only
        // the event's line should remain.
        val lines = JournalLogger.getLog().lines().filter { it.isNotEmpty() }
        assertEquals(1, lines.size)
        // The event line parses as one JSON object: its type is the enum name in lower case, and
        // its sessionId and payload are the values set above.
        val event = JsonParser.parseString(lines.single()).asJsonObject
        assertEquals("action_start", event["type"].asString)
        assertEquals("session-1", event["sessionId"].asString)
        assertEquals("Scan", event["payload"].asJsonObject["action"].asString)
    }
}
