/*
 * Returns the arithmetic mean of all elements; an empty array gives NaN.
 */
package com.calnevia.live.podium.entity

object MeanTransform : (FloatArray) -> Float {

    override fun invoke(data: FloatArray): Float = data.average().toFloat()
}
