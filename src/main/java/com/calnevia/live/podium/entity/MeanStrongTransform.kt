/*
 * Averages the elements only when exactly ten are given; any other count yields 0.
 */
package com.calnevia.live.podium.entity

object MeanStrongTransform : (FloatArray) -> Float {

    override fun invoke(data: FloatArray): Float = if (data.size == 10) data.average().toFloat() else .0f
}
