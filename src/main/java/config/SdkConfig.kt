/*
 * A compile-time constant, so checks against it are fixed when built.
 */
package config

/**
 * This build carries the on-device models.
 */
object SdkConfig {
    const val fullSdk = true
}
