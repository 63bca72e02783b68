package ml

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Stand-in for the TFLite document classifier, which cannot be had here. It labels a frame by its
 * mean colour: the nearest of one reference colour per document class, sure in proportion to how
 * near it is.
 */
class ModelManager {
    private val references = mapOf(
        "Passport" to Color.rgb(128, 0, 32),
        "ARE-New_front" to Color.rgb(0, 128, 128),
        "ARE-Old_front" to Color.rgb(0, 128, 0),
        "ARE-New_back" to Color.rgb(128, 192, 255),
        "ARE-Old_back" to Color.rgb(160, 224, 160),
        "Visa" to Color.rgb(224, 192, 0),
    )

    fun classify(bitmap: Bitmap): Predictions {
        val mean = Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0)
        val (label, distance) = references.mapValues { (_, color) -> distance(mean, color) }.minBy { it.value }.toPair()
        return Predictions(label, (1 - distance / MAX_DISTANCE).toFloat())
    }

    private fun distance(a: Int, b: Int): Double {
        val dr = Color.red(a) - Color.red(b)
        val dg = Color.green(a) - Color.green(b)
        val db = Color.blue(a) - Color.blue(b)
        return kotlin.math.sqrt((dr * dr + dg * dg + db * db).toDouble())
    }

    private companion object {
        val MAX_DISTANCE = kotlin.math.sqrt(3.0 * 255 * 255)
    }
}
