package com.calnevia.live.security.model

/**
 * A licence file: the Base64 JSON payload and its signature.
 */
data class License(val payloadB64: String, val signature: String)
