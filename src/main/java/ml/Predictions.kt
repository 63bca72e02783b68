package ml

/**
 * The document classifier's answer for a frame: its label and how sure it is.
 */
data class Predictions(val label: String, val score: Float)
