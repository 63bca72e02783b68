/*
 * Collects device and app identity from Build fields, the app context and stored preferences, and
 * packs it into the license activation request and the metadata payload. Values are recomputed on
 * every access, and deviceUid ties both requests to one persisted identifier.
 */
package app.util

import android.os.Build
import com.calnevia.live.network.model.LicenseActivationRequest
import com.calnevia.live.network.model.Payload
import di.AppHolder
import license.LicenseManager
import java.util.UUID

internal object DeviceInfo {

    val brand
        get() = Build.BRAND ?: ""

    val manufacturer
        get() = Build.MANUFACTURER ?: ""

    val display: String
        get() = Build.DISPLAY

    val device
        get() = Build.DEVICE ?: ""

    val sdkVersion
        get() = Build.VERSION.SDK_INT.toString()

    val packageName: String
        get() = AppHolder.context.packageName

    /**
     * Falls back to manufacturer when brand is empty or "unknown"; e.g. brand "", manufacturer
     * "Acme" and model "" give "Acme unknown".
     */
    val userAgent
        get() = (brand.takeIf { it.isNotEmpty() && it != "unknown" } ?: manufacturer) +
                ' ' +
                ((model.takeIf { it.isNotEmpty() }) ?: "unknown")

    val model
        get() = Build.MODEL ?: ""

    val appVersion
        get() = "8.3.2"

    // Stored UID or a fresh one; it is written back on every read.
    val deviceUid: String
        get() = (Prefs.getString(Prefs.KEY_DEVICE_UID) ?: UUID.randomUUID().toString())
            .also {
                Prefs.putValues(Prefs.KEY_DEVICE_UID to it)
            }

    /**
     * The first deviceUid read here persists the id, so each later read in this call returns that
     * same value.
     */
    fun licenseRequest(licEmail: String?, licKey: String?, osAppId: String?) =
        LicenseActivationRequest(
            os = "android",
            osVersion = Build.VERSION.RELEASE,
            machine = deviceUid + deviceUid,
            browser = userAgent,
            processor = deviceUid,
            licEmail = licEmail,
            licKey = licKey,
            osAppId = osAppId
        )

    val phoneInfo
        get() = Payload.MetaData.PhoneInfo(
            brand = manufacturer,
            device = device,
            model = model,
            display = display,
            appVersion = appVersion,
            sdkVersion = sdkVersion,
            id = deviceUid
        )

    /**
     * The license key from LicenseManager goes into the licEmail field; camera permission is sent
     * as the text "true" or "false".
     */
    fun getPayload(cameraPermission: Boolean) =
            Payload(
                metaData = Payload.MetaData(
                    cameraPermission = cameraPermission.toString(),
                    licEmail = LicenseManager.getLicenseKey(),
                    phoneDetail = phoneInfo,
                )
            )
}
