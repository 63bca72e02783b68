/*
 * Gson shape of a licence's grants: expiry, app ids, feature switches and configs, among them an
 * online licence's product id and key. Every top-level part may be absent, while each feature
 * switch has a default.
 */
package com.calnevia.live.security.model

/**
 * What a licence grants: until [expires] (yyyy-MM-dd), to the apps in [appIds].
 */
data class LicensePayload(
    val expires: String? = null,
    val appIds: List<String>? = null,
    val features: Features? = null,
    val configs: Configs? = null,
) {
    data class Features(
        val watermark: Boolean = false,
        val liveness: Boolean = true,
        val onDeviceLiveness: Boolean = false,
        val showVersionNumber: Boolean = true,
    )

    /** shortActionDuration is in seconds. */
    data class Configs(val onlineLicense: OnlineLicense? = null, val shortActionDuration: Int? = null)

    data class OnlineLicense(val productId: String? = null, val licenseKey: String? = null)
}
