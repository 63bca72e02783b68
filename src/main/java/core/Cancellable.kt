/*
 * A one-method handle, so a lambda can stand in for cancelling something.
 */
package core

fun interface Cancellable {
    fun cancel()
}
