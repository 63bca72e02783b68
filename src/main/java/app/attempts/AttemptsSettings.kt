package app.attempts

/**
 * Attempts allowed for one action and for the whole check; null means no limit.
 */
data class AttemptsSettings(val maxActionAttempts: Int?, val maxTotalAttempts: Int?)
