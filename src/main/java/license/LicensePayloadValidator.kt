/*
 * Throws LicenseException at the first check that fails. The checks run in this order: a missing
 * or unparsable expiry, an expiry that has passed, then a package that is not listed. Returning
 * normally means the payload passed every check.
 */
package license

import android.content.Context
import com.calnevia.live.security.model.LicensePayload
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import license.errors.LicenseException

/**
 * Checks that a licence payload is in force for this app: not past its expiry date (the whole
 * day counts) and naming the app's package among those it allows.
 */
internal class LicensePayloadValidator {

    fun validate(payload: LicensePayload, context: Context, errorSource: String?, assetName: String?) {
        // Names the source in error messages, preferring errorSource; when both are null, the text
        // is empty.
        val at = (errorSource ?: assetName)?.let { " at $it" }.orEmpty()
        val expires = payload.expires?.let { runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it) }.getOrNull() }
            ?: throw LicenseException("License error. Cannot parse license$at, invalid format (no expiry date)")
        // The date parses to midnight in the device's time zone, so the licence stays valid until
        // the following midnight.
        if (expires.time + TimeUnit.DAYS.toMillis(1) <= System.currentTimeMillis()) {
            throw LicenseException("License error. License$at has expired")
        }
        // A null appIds list allows no package at all.
        if (context.packageName !in payload.appIds.orEmpty()) {
            throw LicenseException("License error. Bundle ${context.packageName} is not in the list allowed by license")
        }
    }
}
