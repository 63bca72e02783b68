/*
 * Composes DEGREES then ABS, wrapping the scaled value in a one-element array because ABS reads
 * only index 0.
 */
package com.calnevia.live.podium.entity

object AbsDegreesTransform : (FloatArray) -> Float {

    override fun invoke(data: FloatArray): Float {
        // abs[degrees(a)]
        return Transformation.ABS.apply(floatArrayOf(Transformation.DEGREES.apply(data)))
    }
}
