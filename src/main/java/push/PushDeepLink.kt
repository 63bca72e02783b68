package push

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * Decides from the notification open settings and the FCM payload whether a tap opens a URL or
 * just launches the app.
 */
class PushDeepLink(
    private val context: Context,
    private val fcmPayload: JSONObject
) {
    fun getShouldOpenApp(): Boolean {
        val shouldOpenActivity = NotificationOpenSettings.getShouldOpenActivity(context) == true
        return shouldOpenActivity && getUri() == null
    }

    fun getUri(): Uri? {
        if (NotificationOpenSettings.getShouldOpenActivity(context) != true) return null
        val suppressLaunchURL = NotificationOpenSettings.getSuppressLaunchURL(context) == true
        if (suppressLaunchURL) return null

        // A missing "custom" key makes optString return "" and the method return null; non-JSON
        // text there throws JSONException.
        val customPayload = JSONObject(fcmPayload.optString("custom").ifEmpty { return null })
        if (customPayload.has("u")) {
            val url = customPayload.optString("u")
            if (url.isNotEmpty()) {
                // Trims leading and trailing characters up to space, control characters included,
                // before parsing.
                return Uri.parse(url.trim { it <= ' ' })
            }
        }
        return null
    }
}
