/*
 * Final outcome passed to the listener's onResult: complete, error or timeout.
 */
package com.fenvabex.mdr.enums

enum class FeedbackStatus {
    COMPLETE,
    ERROR,
    TIMEOUT,
}
