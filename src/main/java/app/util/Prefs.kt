package app.util

import android.content.Context
import androidx.core.content.edit
import com.calnevia.live.customization.ABFlags
import di.AppHolder
import utils.FileUtils

/**
 * Wraps one private SharedPreferences file for typed reads and writes, plus A/B testing flags
 * stored as JSON and decoded with the shared Gson instance.
 */
object Prefs {
    const val KEY_DEVICE_UID = "com.calnevia.live.KEY_DEVICE_UID"
    const val KEY_AB_TESTING_CONFIGS = "com.calnevia.live.KEY_AB_TESTING_CONFIGS"

    /**
     * Parsed anew on each read; a missing key gives null.
     */
    val abTestingFlags
        get(): ABFlags? =
            FileUtils.gson.fromJson(getString(KEY_AB_TESTING_CONFIGS), ABFlags::class.java)

    fun getBoolean(key: String) = prefs.getBoolean(key, false)

    /**
     * Opened on first use, so AppHolder.context must be set before any read or write.
     */
    val prefs by lazy {
        AppHolder.context.getSharedPreferences("com.calnevia.live", Context.MODE_PRIVATE)
    }

    fun getString(key: String): String? = prefs.getString(key, null)

    // A null value removes the key; values of other types are ignored.
    fun putValues(vararg keyValues: Pair<String, Any?>) {
        prefs.edit {
            // All pairs go into one edit applied together; an Int such as 5 matches no branch and
            // is dropped, so pass 5L.
            keyValues.forEach { (key, value) ->
                when (value) {
                    is Long -> putLong(key, value)
                    is String -> putString(key, value)
                    is Boolean -> putBoolean(key, value)
                    null -> remove(key)
                }
            }
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit {
            putBoolean(key, value)
        }
    }
}
