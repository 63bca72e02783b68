/*
 * Reads two optional boolean flags from the app's manifest meta-data through the package manager,
 * with both going through one helper.
 */
package push

import android.content.Context
import android.content.pm.PackageManager

/**
 * The app's own settings for opening a notification, from its manifest's meta-data; null where
 * the app does not say.
 */
object NotificationOpenSettings {
    private const val OPEN_ACTIVITY = "com.calnevia.live.push.OPEN_ACTIVITY"
    private const val SUPPRESS_LAUNCH_URLS = "com.calnevia.live.push.SUPPRESS_LAUNCH_URLS"

    fun getShouldOpenActivity(context: Context): Boolean? = flag(context, OPEN_ACTIVITY)

    fun getSuppressLaunchURL(context: Context): Boolean? = flag(context, SUPPRESS_LAUNCH_URLS)

    private fun flag(context: Context, key: String): Boolean? {
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        // containsKey separates an absent key, which gives null, from a key set to false. A
        // missing meta-data bundle also gives null.
        return if (metaData?.containsKey(key) == true) metaData.getBoolean(key) else null
    }
}
