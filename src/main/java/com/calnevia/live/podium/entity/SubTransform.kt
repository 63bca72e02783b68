/*
 * Divides data[0] by data[1]; a zero divisor gives infinity or NaN under float rules rather than
 * an exception.
 */
package com.calnevia.live.podium.entity

object SubTransform : (FloatArray) -> Float {

    override fun invoke(data: FloatArray): Float = data[0] / data[1]
}
