/*
 * Gathers the host app's package name, version name and version code, its target SDK and the SDK's
 * own version, all as strings.
 */
package info

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import app.util.DeviceInfo

/**
 * The host app as the journal describes it.
 */
object AppInfo {
    fun describe(context: Context): Map<String, String> {
        // A missing versionName becomes an empty string. getLongVersionCode returns the version
        // code whatever the platform level.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return mapOf(
            "packageName" to context.packageName,
            "versionName" to info.versionName.orEmpty(),
            "versionCode" to PackageInfoCompat.getLongVersionCode(info).toString(),
            "targetSdk" to context.applicationInfo.targetSdkVersion.toString(),
            "sdkVersion" to DeviceInfo.appVersion,
        )
    }
}
