/*
 * Screen callbacks the presenter fires. Because they may arrive off the main thread, an
 * implementation that touches views must move that work onto the main thread itself.
 */
package liveness

import app.customization.AnimatedIconBase
import media.MediaItem

/**
 * What LivenessPresenter reports to the screen. Calls may come from any thread.
 */
internal interface LivenessView {
    /** -1 with the recorded media, or an error code with its message. */
    fun onResult(code: Int, media: List<MediaItem>? = null, error: String? = null)

    fun setProcessing(processing: Boolean)

    fun showHint(message: Int, animation: AnimatedIconBase?)

    fun showMessage(message: Int)

    fun updateIndicator(progress: Float)

    fun setProgress(progress: Float)

    fun onScanStarted()

    fun onScanFailed()

    fun onRetry()
}
