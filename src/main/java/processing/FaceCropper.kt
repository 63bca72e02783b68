/*
 * Cuts a face region out of a document bitmap on a new thread. The region is sized and centred
 * from the x, y and size outputs of a face detector.
 */
package processing

import android.graphics.Bitmap
import kotlin.concurrent.thread
import model.FaceDetector

/**
 * Crops the face photo out of a document, off the caller's thread.
 */
class FaceCropper {

    fun interface Callback {
        /** Null when the document shows no face. */
        fun onFaceCropped(bitmap: Bitmap?)
    }

    fun crop(bitmap: Bitmap, callback: Callback) {
        // Any exception while cropping becomes null. The callback runs on the new thread, not on
        // the caller's.
        thread { callback.onFaceCropped(runCatching { cropFace(bitmap) }.getOrNull()) }
    }

    /** The face's region, 3:4, around the centre the face finder gives. */
    private fun cropFace(bitmap: Bitmap): Bitmap? {
        val outputs = FaceDetector().detect(bitmap)
        val x = outputs["x"]?.values?.first() ?: return null
        val y = outputs["y"]?.values?.first() ?: return null
        val size = outputs["size"]?.values?.first() ?: return null
        // Outputs are fractions of the bitmap. Size 0.25 on a 400-pixel-wide bitmap gives width
        // 100 and height 133, and x 0.5 puts left at 150. Clamping then keeps the region inside
        // the bitmap.
        val width = (size * bitmap.width).toInt().coerceIn(1, bitmap.width)
        val height = (width * 4 / 3).coerceIn(1, bitmap.height)
        val left = (x * bitmap.width - width / 2).toInt().coerceIn(0, bitmap.width - width)
        val top = (y * bitmap.height - height / 2).toInt().coerceIn(0, bitmap.height - height)
        return Bitmap.createBitmap(bitmap, left, top, width, height)
    }
}
