/*
 * Returns data[0] unchanged; later elements are ignored and empty input throws.
 */
package com.calnevia.live.podium.entity

object IdentTransform : (FloatArray) -> Float {

    override fun invoke(data: FloatArray): Float = data[0]
}
