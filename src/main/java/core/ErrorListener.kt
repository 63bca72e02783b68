/*
 * A one-method callback that receives a Throwable; Recorder sends encoding failures through it.
 */
package core

fun interface ErrorListener {
    fun onError(err: Throwable)
}
