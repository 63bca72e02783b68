package model

import android.graphics.Bitmap

/**
 * Stand-in for the face comparison model, which cannot be had here. Two aligned faces score one
 * less the mean difference of their luminance on a 24x32 grid: 1 for the same picture.
 */
class ScoreModel : Scorer<Pair<Bitmap, Bitmap>, Float> {

    override fun score(input: Pair<Bitmap, Bitmap>): Float {
        val (a, b) = input.toList().map { Bitmap.createScaledBitmap(it, 24, 32, true) }
        var difference = 0.0
        for (y in 0 until 32) for (x in 0 until 24) {
            difference += kotlin.math.abs(luminance(a.getPixel(x, y)) - luminance(b.getPixel(x, y)))
        }
        return (1 - difference / (24 * 32)).toFloat()
    }

    override fun modelName() = "face-comparison-stand-in"
}
