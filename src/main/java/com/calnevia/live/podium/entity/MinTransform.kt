/*
 * Returns the smaller of the first two elements, or data[0] alone when only one is present; empty
 * input throws.
 */
package com.calnevia.live.podium.entity

import kotlin.math.min

object MinTransform : (FloatArray) -> Float {

    override fun invoke(data: FloatArray): Float = data[0]
        .let { thisValue ->
            val thatValue = if (data.size > 1) data[1] else Float.MAX_VALUE
            min(thisValue, thatValue)
        }
}
