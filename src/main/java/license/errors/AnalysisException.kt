/*
 * Carries an error code, 25 by default, and a detail. The detail becomes the message, or the
 * cause's message when the detail is null.
 */
package license.errors

/**
 * An error with the code a liveness result reports.
 */
class AnalysisException(
    val errorCode: Int = 25,
    val detail: String? = null,
    exception: Throwable? = null,
) : Exception(detail ?: exception?.message, exception) {
    val code get() = errorCode

    constructor(detail: String) : this(errorCode = 25, detail = detail)
}
