/*
 * Carries the log level setting, defaulting to the lowest, DEBUG.
 */
package app.logging

import com.calnevia.live.logging.LogLevel

data class LoggerSettings(val logLevel: LogLevel = LogLevel.DEBUG)
