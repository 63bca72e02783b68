/*
 * Gson shapes for the licence and analysis API: activation request and reply, meter increments,
 * the decoded online licence with its features and meter attributes, and a device payload with
 * camera permission and phone details.
 */
package com.calnevia.live.network.model

/**
 * Describes the device and licence to activation; only osVersion and the licence email, key and
 * app id may be null.
 */
data class LicenseActivationRequest(
    val os: String,
    val osVersion: String?,
    val machine: String,
    val browser: String,
    val processor: String,
    val licEmail: String?,
    val licKey: String?,
    val osAppId: String?,
)

/** The token is dot-separated; its second part is the Base64 OnlineLicensePayload. */
data class ActivationResponse(val activationToken: String?)

data class IncrementAttributesRequest(val aid: String, val productId: String, val appId: String)

/**
 * Uses so far against uses allowed; Gson reads an unknown type name as null.
 */
data class MeterAttribute(val id: String, val type: Type?, val totalUses: Int, val allowedUses: Int) {
    enum class Type {
        DEVICES,
        ANALYSES,
    }
}

data class OnlineLicenseFeatures(val key: String, val value: String)

/**
 * Times are epoch seconds. lmd and lma are JSON strings: the lists of OnlineLicenseFeatures and of
 * MeterAttributes.
 */
data class OnlineLicensePayload(
    val aid: String,
    val suspended: Boolean,
    val iat: Long,
    val eat: Long,
    val lmd: String,
    val lma: String?,
)

data class Payload(val metaData: MetaData) {
    data class MetaData(val cameraPermission: String, val licEmail: String?, val phoneDetail: PhoneInfo) {
        data class PhoneInfo(
            val brand: String,
            val device: String,
            val model: String,
            val display: String,
            val appVersion: String,
            val sdkVersion: String,
            val id: String,
        )
    }
}

/** The analysis server's answer to an upload. */
data class AnalysisResponse(val id: String)
