/*
 * Runs one camera frame through document detection. The frame becomes a bitmap, the part under the
 * preview's mask is cut out, and the model manager classifies that cut. A score of at least 0.8
 * counts as found, and the overlay callback always gets a fresh stroked outline whose colour shows
 * which case held. A found frame goes to onResult still open. Otherwise the ImageProxy is closed
 * here and feedback shows the scan prompt with the default colour.
 */
package processing

import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.camera.core.ImageProxy
import ml.ModelManager
import ml.Predictions
import res.Colors
import res.Strings

/**
 * Finds the document in a camera frame: the part of the frame under the preview's mask, as the
 * classifier labels it.
 */
class DocumentProcessor(private val modelManager: ModelManager) {
    /**
     * The last classifier answer. Every processed frame overwrites it, and reset clears it.
     */
    private var predictions: Predictions? = null

    /** Forgets the last frame's answer. */
    fun reset() {
        predictions = null
    }

    /**
     * [maskRect] is in the preview's coordinates. A sure answer
     * goes to onResult with the cropped document, which then owns the frame; otherwise the frame
     * is closed and onFeedback asks for the document.
     */
    fun process(
        imageProxy: ImageProxy,
        previewWidth: Int,
        previewHeight: Int,
        maskRect: RectF,
        onFeedback: (Int, Int) -> Unit,
        onResult: (Bitmap, String, Predictions) -> Unit,
        onOverlay: (Drawable) -> Unit,
    ) {
        val frame = imageProxy.toBitmap()
        val document = crop(frame, previewWidth, previewHeight, maskRect)
        val answer = modelManager.classify(document).also { predictions = it }
        // The 0.8 bound is inclusive, so a score of exactly 0.8 counts as found.
        val sure = answer.score >= MIN_SCORE
        onOverlay(GradientDrawable().apply {
            setStroke(OVERLAY_STROKE, if (sure) OVERLAY_FOUND else OVERLAY_SEARCHING)
        })
        if (sure) {
            onResult(document, answer.label, answer)
        } else {
            imageProxy.close()
            onFeedback(Strings.scanPrompt, Colors.feedbackDefault)
        }
    }

    /** The frame fills the preview (centre crop), and the mask is in the preview's coordinates. */
    private fun crop(frame: Bitmap, previewWidth: Int, previewHeight: Int, maskRect: RectF): Bitmap {
        // A preview with no size gives no mapping, so the whole frame is classified uncropped.
        if (previewWidth <= 0 || previewHeight <= 0) return frame
        // With a centre crop, the smaller ratio is the one that fills the preview. A 1280x720
        // frame in a 1000x700 preview gives min(1.28, 1.03) = 1.03, and the frame's spare width,
        // about 126 px on each side, lies outside the preview.
        val scale = minOf(frame.width.toFloat() / previewWidth, frame.height.toFloat() / previewHeight)
        // Mask coordinates are scaled into frame pixels and shifted by that centred offset, then
        // clamped so the crop starts inside the frame.
        val left = ((frame.width - previewWidth * scale) / 2 + maskRect.left * scale).toInt().coerceIn(0, frame.width - 1)
        val top = ((frame.height - previewHeight * scale) / 2 + maskRect.top * scale).toInt().coerceIn(0, frame.height - 1)
        // Width and height are at least one pixel and never run past the frame's right or bottom
        // edge, so createBitmap always gets a region inside the frame.
        val width = (maskRect.width() * scale).toInt().coerceIn(1, frame.width - left)
        val height = (maskRect.height() * scale).toInt().coerceIn(1, frame.height - top)
        return Bitmap.createBitmap(frame, left, top, width, height)
    }

    private companion object {
        const val MIN_SCORE = 0.8f
        const val OVERLAY_STROKE = 6
        const val OVERLAY_FOUND = 0xFF2E7D32.toInt()
        const val OVERLAY_SEARCHING = 0xFFFFFFFF.toInt()
    }
}
