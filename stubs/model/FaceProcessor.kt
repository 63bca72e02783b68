package model

import android.graphics.Bitmap

/**
 * Stand-in for the face quality model, which cannot be had here. Lower is better: the score is
 * one less the image's contrast (twice the standard deviation of its luminance, at most 1), so a
 * flat or washed-out image scores near 1.
 */
class FaceProcessor : Scorer<Bitmap, Float> {

    override fun score(input: Bitmap): Float {
        val grid = Bitmap.createScaledBitmap(input, 24, 32, true)
        val luma = (0 until grid.height).flatMap { y ->
            (0 until grid.width).map { x -> luminance(grid.getPixel(x, y)) }
        }
        val mean = luma.average()
        val deviation = kotlin.math.sqrt(luma.sumOf { (it - mean) * (it - mean) } / luma.size)
        return (1 - minOf(1.0, deviation * 2)).toFloat()
    }

    override fun modelName() = "face-quality-stand-in"
}
