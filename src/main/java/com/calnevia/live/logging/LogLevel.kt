/*
 * Three ordered log levels; fromString matches a name in any letter case and gives null for other
 * text.
 */
package com.calnevia.live.logging

/**
 * Lines below the current level are not written.
 */
enum class LogLevel {
    DEBUG,
    INFO,
    ERROR;

    companion object {
        fun fromString(value: String): LogLevel? = values().firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
