/*
 * Holds upload retry settings and rejects, at construction, a count outside 1 to 5 or a negative
 * timeout.
 */
package app.customization

internal data class PureLiveUploadMediaSettings(
    val attemptsCount: Int,
    val attemptsTimeout: Long,
) {

    init {
        if (attemptsTimeout < 0 || attemptsCount > 5 || attemptsCount < 1) {
            throw IllegalArgumentException()
        }
    }
}
