/*
 * Multiplies data[0] by 80, so 0.5 becomes 40; other elements are ignored.
 */
package com.calnevia.live.podium.entity

object DegreesTransform : (FloatArray) -> Float {

    override fun invoke(data: FloatArray): Float = data[0] * 80f
}
