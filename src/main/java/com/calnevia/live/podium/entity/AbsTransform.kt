/*
 * Returns the absolute value of data[0]; later elements are ignored and empty input throws.
 */
package com.calnevia.live.podium.entity

import kotlin.math.abs

object AbsTransform : (FloatArray) -> Float {

    override fun invoke(data: FloatArray): Float = abs(data[0])
}
