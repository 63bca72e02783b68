package com.calnevia.live.core

import com.calnevia.live.security.model.License

/**
 * Stand-in for the SDK's native library, which verifies licence signatures and cannot be had
 * here. It verifies nothing: every licence is refused, and an activation token is only kept.
 */
object NativeLibWrapper {
    var activationToken: String? = null
        private set

    fun isValidLicense(license: License): Boolean = false

    fun saveActivationToken(token: String) {
        activationToken = token
    }
}
