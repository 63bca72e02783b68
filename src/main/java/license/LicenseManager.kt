/*
 * Loads an offline license payload from files or raw resources, exposes its feature flags, and
 * activates an online license against a server. loadLicense must succeed before any flag getter or
 * activation is used, because every getter calls ensureInitialized, which throws while
 * licensePayload is null. Activation reads the online block from that payload and posts a request.
 * It then decodes the returned token, checks its feature list and replaces licensePayload's
 * features, and finally schedules delayed meter-attribute increments as background jobs. A
 * preference tied to the stored license key records whether the device counter was already
 * incremented, and the companion holds the shared instance and a weak cancel handle.
 */
package license

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Base64
import app.customization.LiveSettings
import app.network.ApiFactory
import app.util.DeviceInfo
import app.util.Prefs
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.calnevia.live.core.NativeLibWrapper
import com.calnevia.live.network.model.IncrementAttributesRequest
import com.calnevia.live.network.model.MeterAttribute
import com.calnevia.live.network.model.OnlineLicenseFeatures
import com.calnevia.live.network.model.OnlineLicensePayload
import com.calnevia.live.security.model.License
import com.calnevia.live.security.model.LicensePayload
import core.Cancellable
import di.AppHolder
import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import license.errors.AnalysisException
import license.errors.LicenseException
import logging.JournalLogger

/**
 * Every collaborator defaults to a shared singleton object, so each can be swapped. coroutineScope
 * runs activation but not the meter increments, which run on GlobalScope.
 */
internal class LicenseManager(
    private val coroutineScope: CoroutineScope,
    private val config: LiveSettings,
    private val apiFactory: ApiFactory = ApiFactory,
    private val preferences: Prefs = Prefs,
    private val deviceInfo: DeviceInfo = DeviceInfo,
    private val nativeLibWrapper: NativeLibWrapper = NativeLibWrapper,
    private val ozLogger: JournalLogger = JournalLogger,
    private val licensePayloadValidator: LicensePayloadValidator = LicensePayloadValidator()
) {

    /**
     * Set only when loadLicense fails and not cleared on success; ensureInitialized puts its
     * message into the not-initialized error.
     */
    var lastError: Throwable? = null
    /**
     * loadLicense sets this to null before reading, so a failed reload leaves the manager
     * uninitialized; applyFeatureSettings replaces its features after online activation.
     */
    var licensePayload: LicensePayload? = null

    private val gson = Gson()
    /**
     * Built on the first network call, so constructing the manager creates no service.
     */
    private val apiService by lazy {
        apiFactory.createApiService()
    }

    /**
     * Sent as the app id in both the activation request and every increment request.
     */
    private val appId: String = "00000000-0000-0000-0000-000000000000"

    val onlineLicense: LicensePayload.OnlineLicense?
        get() {
            ensureInitialized()
            return licensePayload?.configs?.onlineLicense
        }

    /**
     * Defaults to true when features are absent, unlike the other flags, which default to false
     * through their == true comparison.
     */
    val shouldShowVersionNumber: Boolean
        get() {
            ensureInitialized()
            return licensePayload?.features?.showVersionNumber ?: true
        }

    val isWatermarkEnabled: Boolean
        get() {
            ensureInitialized()
            return licensePayload?.features?.watermark == true
        }

    val isOnDeviceLivenessEnabled: Boolean
        get() {
            ensureInitialized()
            return licensePayload?.features?.onDeviceLiveness == true
        }

    val hasOnlineLicense: Boolean
        get() {
            ensureInitialized()
            return licensePayload?.configs?.onlineLicense != null
        }

    /**
     * Returns a Result rather than throwing. Socket timeouts map to code 23, other timeouts to 16,
     * and any other error that is not an AnalysisException to 26. Every failure message is logged.
     */
    fun activateOnlineLicenseAsync(): Deferred<Result<Unit>> = coroutineScope.async {
        kotlin.runCatching {
            activateOnlineLicense()
        }.recoverCatching { error ->
            val analysisException = when (error) {
                is AnalysisException -> error
                is SocketTimeoutException -> license.errors.AnalysisException(
                    23,
                    "Can’t connect to the Internet. Please check the connection settings."
                )

                is TimeoutException -> license.errors.AnalysisException(
                    16,
                    "The license check can't be performed because of timeout. Please try again later."
                )

                else -> license.errors.AnalysisException(errorCode = 26, exception = error)
            }
            throw analysisException
        }.onFailure { error ->
            ozLogger.log(message = error.message)
        }
    }

    private suspend fun activateOnlineLicense() {
        // Reading onlineLicense throws LicenseException if loadLicense has not succeeded, which
        // the async wrapper turns into code 26; a payload without an online block ends activation
        // with success.
        val onlineLicense = this.onlineLicense ?: return
        val savedDeviceLicenseId =
            preferences.getString(key = "com.calnevia.live.KEY_DEVICE_LICENSE_ID")
        // A new license key resets the stored device flag, so the DEVICES meter attribute is
        // counted once per key on this device.
        if (savedDeviceLicenseId != onlineLicense.licenseKey) {
            preferences.putValues(
                "com.calnevia.live.KEY_DEVICE_LICENSE_ID" to onlineLicense.licenseKey,
                "com.calnevia.live.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED" to false,
            )
        }
        val request = deviceInfo.licenseRequest(
            licEmail = onlineLicense.productId,
            licKey = onlineLicense.licenseKey,
            osAppId = appId
        )
        val response = apiService.activateLicense(body = request)
        // Any status of 400 or more is an error. A missing body throws a default AnalysisException
        // before the status is read. A body that is not a JSON object throws from the parser
        // outside the try below and becomes code 26.
        if (response.code() >= 400) {
            val errorBody = response.errorBody()
            val errorBodyString = errorBody?.string()
            val jsonBody =
                (if (errorBody == null || errorBodyString == null) null else JsonParser.parseString(
                    errorBodyString
                ).asJsonObject)
                    ?: throw license.errors.AnalysisException()
            when (response.code()) {
                400 -> {
                    // Both fields are optional. A missing code falls to the else branch, where the
                    // message text decides between 14 and 25.
                    val code =
                        if (jsonBody.has("code")) jsonBody.get("code").asString else null
                    val message =
                        if (jsonBody.has("message")) jsonBody.get("message").asString else null
                    when (code) {
                        "INVALID_LICENSE_KEY" -> {
                            throw license.errors.AnalysisException(
                                errorCode = 19,
                                detail = "The license key is invalid. Please contact us."
                            )
                        }

                        "REVOKED_LICENSE" -> {
                            throw license.errors.AnalysisException(
                                errorCode = 18,
                                detail = "The license is revoked. Please contact us."
                            )
                        }

                        "INVALID_PRODUCT_ID" -> {
                            throw license.errors.AnalysisException(
                                errorCode = 17,
                                detail = "The license is invalid (wrong product ID). Please contact us."
                            )
                        }

                        "ACTIVATION_LIMIT_REACHED" -> {
                            throw license.errors.AnalysisException(
                                errorCode = 32,
                                detail = "The concurrent activations limit has been reached. Please try again later. "
                            )
                        }

                        "METER_ATTRIBUTE_USES_LIMIT_REACHED" -> {
                            throw license.errors.AnalysisException(
                                errorCode = 22,
                                detail = "The license limit has been reached. Please contact us."
                            )
                        }

                        else -> {
                            // Only these two exact server messages map to 14; any other
                            // unrecognised 400 body maps to 25.
                            if (message == "The ProductId field is required." || message == "The Key field is required.") {
                                throw license.errors.AnalysisException(
                                    errorCode = 14,
                                    detail = "Invalid request to the online license server. Please contact us."
                                )
                            }
                            throw license.errors.AnalysisException(
                                errorCode = 25,
                                detail = "The response received from the online license server is invalid. Please contact us."
                            )
                        }
                    }
                }

                // These statuses share code 15; every other status, including unlisted 4xx ones,
                // gives 25.
                401, 403, 404, 409, 429, 500 -> {
                    throw license.errors.AnalysisException(
                        errorCode = 15,
                        detail = "The system has encountered a temporary error. Please try again later."
                    )
                }

                else -> {
                    throw license.errors.AnalysisException(
                        errorCode = 25,
                        detail = "The response received from the online license server is invalid. Please contact us."
                    )
                }
            }
        } else {
            // Any failure in this block that is not already an AnalysisException, such as bad
            // Base64, malformed JSON or a null field, is rethrown as code 24.
            try {
                val activationToken = response.body()?.activationToken
                // The token is stored before any of the checks below run.
                nativeLibWrapper.saveActivationToken(token = activationToken ?: "")
                // The token is a dot-separated string whose second part is the Base64 payload
                val payloadB64 = activationToken?.split(".")?.getOrNull(1)
                    ?: throw license.errors.AnalysisException(
                        errorCode = 27,
                        detail = "The license data is invalid. Please contact us."
                    )
                val decodedPayload = String(
                    bytes = Base64.decode(payloadB64, Base64.DEFAULT),
                    charset = Charsets.UTF_8
                )
                val onlineLicensePayload =
                    gson.fromJson(decodedPayload, OnlineLicensePayload::class.java)
                if (onlineLicensePayload.suspended) {
                    throw license.errors.AnalysisException(
                        errorCode = 21,
                        detail = "The license is suspended. Please contact us."
                    )
                }

                // Both times are in seconds. With iat 900, eat 1000 and a clock of 1,100,000 ms
                // (1100 s), eat is below now, so the license is expired. An eat below iat is
                // rejected the same way.
                if (onlineLicensePayload.eat < onlineLicensePayload.iat || onlineLicensePayload.eat < System.currentTimeMillis() / 1000) {
                    throw license.errors.AnalysisException(
                        errorCode = 20,
                        detail = "The license has expired. To prolong it, please contact us."
                    )
                }

                // lmd and lma are JSON strings nested inside the payload. They are parsed a second
                // time with the TypeTokens at the end of the class so Gson knows their list
                // element types.
                val licenseFeatures: List<OnlineLicenseFeatures> = gson.fromJson(
                    onlineLicensePayload.lmd,
                    ActivateOnlineLicenseAction.FeatureListType().type
                )
                // On duplicate keys the map keeps the last value. Every feature whose key contains
                // app_id adds its value to the allowed package list.
                val licenseMap =
                    licenseFeatures.map { Pair(it.key, it.value) }.toMap()
                val licenseFeatureKeys = licenseFeatures.filter { it.key.contains("app_id") }
                val licenseAppIdValues = licenseFeatureKeys.map { it.value }
                // A null lma gives an empty list, so no increments are scheduled.
                val meterAttributes: List<MeterAttribute> = gson.fromJson(
                    onlineLicensePayload.lma,
                    ActivateOnlineLicenseAction.MeterAttributeListType().type
                ) ?: emptyList()
                // Validation runs before features are applied, so a rejected license leaves the
                // stored features and config unchanged.
                validateOnlineLicense(
                    licenseFeatureMap = licenseMap,
                    licenseAppIdValues = licenseAppIdValues
                )
                applyFeatureSettings(licenseFeatureMap = licenseMap)

                val licenseIncrementDelay = licenseFeatures.firstOrNull {
                    it.key == "license_activation_to_meter_attributes_increment_delay"
                }
                // The value is milliseconds for delay(). A missing, non-numeric, zero or negative
                // value falls back to 5000; for example "-1" gives 5000 and "2500" gives 2500.
                val incrementDelay = licenseIncrementDelay?.value?.toLongOrNull()?.takeIf { it > 0 } ?: 5000L
                // Attributes with a null type are skipped. The DEVICES attribute is also skipped
                // once the preference shows it was already counted for the current key.
                meterAttributes.filter { it.type != null }.forEach { meterAttribute ->
                    if (meterAttribute.type == MeterAttribute.Type.DEVICES &&
                        preferences.getBoolean("com.calnevia.live.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED")
                    ) {
                        return@forEach
                    }
                    // Uses the counts carried in the token. With totalUses 9 and allowedUses 10
                    // the check passes (9 + 1 = 10); with 10 of 10 it throws 22. Earlier
                    // attributes in the list may already have jobs scheduled when a later one
                    // throws.
                    if (meterAttribute.totalUses + 1 > meterAttribute.allowedUses) {
                        throw license.errors.AnalysisException(
                            errorCode = 22,
                            detail = "The license limit has been reached. Please contact us."
                        )
                    }
                    // The returned Job is not awaited, so activation reports success before any
                    // increment is sent.
                    incrementMeterAttributeAsync(
                        aid = onlineLicensePayload.aid,
                        productId = onlineLicense.productId ?: "",
                        meterAttribute = meterAttribute,
                        incrementDelay = incrementDelay
                    )
                }
            } catch (error: Exception) {
                when (error) {
                    is AnalysisException -> {
                        throw error
                    }

                    else -> {
                        throw license.errors.AnalysisException(
                            errorCode = 24,
                            detail = "The license might be compromised. Please contact us."
                        )
                    }
                }
            }
        }
    }

    /**
     * All four feature keys must be present, though their values are not checked, and at least one
     * app_id entry must exist; otherwise code 27. The host package name must then equal one of the
     * app_id values exactly; otherwise code 29.
     */
    private fun validateOnlineLicense(
        licenseFeatureMap: Map<String, String>,
        licenseAppIdValues: List<String>,
    ) {
        val requiredKeys = listOf(
            "watermark",
            "liveness",
            "on-device-liveness",
            "version-on-screen",
        )
        val isValid =
            requiredKeys.all(licenseFeatureMap::containsKey) && licenseAppIdValues.isNotEmpty()

        if (!isValid) {
            throw license.errors.AnalysisException(
                errorCode = 27,
                detail = "The license data is invalid. Please contact us."
            )
        }

        if (!licenseAppIdValues.contains(deviceInfo.packageName)) {
            throw license.errors.AnalysisException(
                errorCode = 29,
                detail = "License error. Bundle ${deviceInfo.packageName} is not in the list allowed by license"
            )
        }
    }

    private fun applyFeatureSettings(
        licenseFeatureMap: Map<String, String>,
    ) {
        // short_action_duration is optional. When present it must parse as an Int, or activation
        // fails with 31, and it overrides the value loadLicense copied from configs.
        licenseFeatureMap["short_action_duration"]?.let { shortActionDuration ->
            val timeShort = shortActionDuration.toIntOrNull() ?: throw license.errors.AnalysisException(
                errorCode = 31,
                detail = "License error. Cannot parse license, invalid format"
            )
            config.defaultShortDuration = timeShort
        }
        // A missing key becomes false, because String?.toBoolean is true only for "true", ignoring
        // case. The copy keeps configs, and if licensePayload is null nothing is stored.
        licensePayload = licensePayload?.copy(
            features = LicensePayload.Features(
                watermark = licenseFeatureMap["watermark"].toBoolean(),
                liveness = licenseFeatureMap["liveness"].toBoolean(),
                onDeviceLiveness = licenseFeatureMap["on-device-liveness"].toBoolean(),
                showVersionNumber = licenseFeatureMap["version-on-screen"].toBoolean(),
            )
        )
    }

    /**
     * Runs on GlobalScope with Dispatchers.IO, so cancelling coroutineScope does not stop it. It
     * waits incrementDelay ms, posts the increment and swallows any failure through runCatching.
     */
    fun incrementMeterAttributeAsync(
        aid: String,
        productId: String,
        meterAttribute: MeterAttribute,
        incrementDelay: Long,
    ): Job = GlobalScope.launch(Dispatchers.IO) {
        runCatching {
            delay(timeMillis = incrementDelay)
            apiService.incrementAttributes(
                id = meterAttribute.id,
                body = IncrementAttributesRequest(
                    aid = aid,
                    productId = productId,
                    appId = appId
                )
            )
        }.onSuccess {
            // Only the DEVICES type sets the flag that later activations read to skip it. A failed
            // call leaves the flag unset, so the next activation schedules the increment again.
            if (meterAttribute.type == MeterAttribute.Type.DEVICES) {
                preferences.putBoolean(
                    "com.calnevia.live.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED",
                    true
                )
            }
        }
    }

    /**
     * Returns the first source that parses and validates, stores it and copies its short action
     * duration into config. On failure it records lastError, leaves licensePayload null and
     * rethrows.
     */
    fun loadLicense(context: Context, licenseSources: List<LicenseSource>, assetName: String?): LicensePayload {
        // A check running under the licence being replaced is cancelled.
        cancelReference?.get()?.cancel()
        val result = runCatching {
            licensePayload = null
            if (licenseSources.isEmpty()) {
                throw LicenseException("App must have a license")
            }
            // File sources are tried before raw resources
            val licenseResults = licenseSources.sortedBy { it is LicenseSource.RawResource }
                .map { readLicenseSource(context, it, assetName) }
            // When no source succeeds, the failure messages are joined with ", " in the sorted
            // order into one LicenseException.
            licenseResults.find { it.isSuccess }?.getOrNull()
                ?: throw LicenseException(
                    licenseResults.joinToString(transform = {
                        (it.exceptionOrNull() as? LicenseException)?.message
                            ?: it.exceptionOrNull()?.message.toString()
                    })
                )
        }
        if (result.isSuccess) {
            val payload = result.getOrThrow()
            licensePayload = payload
            // This replaces any earlier defaultShortDuration, with null when configs has no value.
            config.defaultShortDuration = payload.configs?.shortActionDuration
        }
        result.exceptionOrNull()?.let { error ->
            lastError = error
        }
        // Rethrows the stored failure, so callers get the same exception that is kept in
        // lastError.
        return result.getOrThrow()
    }

    private fun readLicenseSource(
        context: Context,
        source: LicenseSource,
        assetName: String?,
    ): Result<LicensePayload> = runCatching {
        // A resource id of 0, missing resources or an empty file count as not found. A missing
        // file throws FileNotFoundException, which is mapped below.
        val json = when (source) {
            is LicenseSource.RawResource -> context.resources?.takeIf { source.resourceId != 0 }
                ?.openRawResource(source.resourceId)?.readBytes()?.toString(Charsets.UTF_8)
                ?: throw LicenseException("License error. License not found")

            is LicenseSource.FileSource -> File(source.path).readBytes().toString(Charsets.UTF_8)
                .takeIf { it.isNotEmpty() }
                ?: throw LicenseException("License error. License at ${source.path} not found")
        }
        // Only file sources add a path to the error messages.
        val errorSource = (source as? LicenseSource.FileSource)?.path
        // The outer JSON carries payloadB64, decoded with NO_WRAP. The payload's fields are
        // checked by licensePayloadValidator before the native library checks the whole License
        // object, and either check can reject it.
        val license = gson.fromJson(json, License::class.java)
        val decodedPayload = String(Base64.decode(license.payloadB64, Base64.NO_WRAP), Charsets.UTF_8)
        val payload = gson.fromJson(decodedPayload, LicensePayload::class.java)
        licensePayloadValidator.validate(payload, context, errorSource, assetName)
        if (!nativeLibWrapper.isValidLicense(license)) {
            throw LicenseException("License error. Cannot parse license${errorSource?.let { " at $it" }.orEmpty()}, invalid format")
        }
        payload
    }.recoverCatching { error ->
        val path = (source as? LicenseSource.FileSource)?.path
        // FileNotFoundException and JSON errors get path-aware messages and LicenseExceptions pass
        // through unchanged. Anything else becomes the invalid-format message with its own text
        // appended.
        throw when (error) {
            is FileNotFoundException -> LicenseException("License error. License at $path not found")
            is JsonSyntaxException -> LicenseException(
                "License error. Cannot parse license${path?.let { " at $it" }.orEmpty()}, invalid format (${error.message})"
            )
            is LicenseException -> error
            else -> LicenseException(
                "License error. Cannot parse license${path?.let { " at $it" }.orEmpty()}, invalid format (${error.message})"
            )
        }
    }

    /**
     * Guards every feature getter. The message carries lastError when loadLicense failed, or an
     * init hint when it was never called.
     */
    fun ensureInitialized() {
        if (licensePayload == null) {
            throw LicenseException("License is not initialized (${lastError?.message ?: "Call 'PureLiveLivenessSDK.init before using SDK"})")
        }
    }

    companion object {
        /** The manager PureLiveLivenessSDK.init made. */
        @Volatile
        var instance: LicenseManager? = null

        /** Held weakly; cancelling it ends a running check with result 7. */
        var cancelReference: WeakReference<Cancellable>? = null

        /**
         * Throws until instance is assigned.
         */
        fun license(): LicenseManager =
            instance ?: throw LicenseException("License is not initialized (Call 'PureLiveLivenessSDK.init before using SDK)")

        val settings: LiveSettings get() = license().config

        /**
         * Returns null instead of throwing when there is no instance, no payload or no online
         * block.
         */
        fun getLicenseKey(): String? = instance?.licensePayload?.configs?.onlineLicense?.licenseKey

        /** The host app is debuggable. */
        val isDebugMode: Boolean
            get() = (AppHolder.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * These TypeToken subclasses keep the List element types at runtime, so Gson can build typed
     * lists from lmd and lma.
     */
    class ActivateOnlineLicenseAction {
        class MeterAttributeListType : TypeToken<List<MeterAttribute>>()
        class FeatureListType: TypeToken<List<OnlineLicenseFeatures>>()
    }
}
