/*
 * Checks how a push payload and the app's manifest meta-data together decide what a tapped push
 * opens. settings replaces the whole meta-data bundle that Robolectric's package info serves. open
 * builds a new PushDeepLink for each payload and pairs its two answers.
 */
package push

import android.net.Uri
import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushDeepLinkTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The URL is wrapped in a leading space and a trailing newline, and the first assertion
     * expects the Uri without them.
     */
    private val withUrl = """{"custom": {"i": "1", "u": " https://example.com/offer?id=1\n"}}"""

    /** The app's manifest meta-data, as a host app declares it. */
    private fun settings(openActivity: Boolean, suppressLaunchUrls: Boolean) {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putBoolean("com.calnevia.live.push.OPEN_ACTIVITY", openActivity)
                putBoolean("com.calnevia.live.push.SUPPRESS_LAUNCH_URLS", suppressLaunchUrls)
            }
    }

    /** Whether the app opens on its own, and the Uri opened instead. */
    private fun open(payload: String) = PushDeepLink(context, JSONObject(payload)).run { getShouldOpenApp() to getUri() }

    @Test
    fun opensTheLaunchUrlOrTheAppAsTheSettingsSay() {
        settings(openActivity = true, suppressLaunchUrls = false)
        assertEquals(false to Uri.parse("https://example.com/offer?id=1"), open(withUrl))
        // A payload without the u key, or without custom at all, falls back to opening the app
        // with no Uri.
        assertEquals(true to null, open("""{"custom": {"i": "1"}}"""))
        assertEquals(true to null, open("""{"i": "1"}"""))

        // With launch URLs suppressed, the same payload opens the app and yields no Uri.
        settings(openActivity = true, suppressLaunchUrls = true)
        assertEquals(true to null, open(withUrl))

        // With OPEN_ACTIVITY off, neither the app nor the URL is opened, even though the payload
        // has a URL.
        settings(openActivity = false, suppressLaunchUrls = false)
        assertEquals(false to null, open(withUrl))
    }
}
