/*
 * Subtracts data[1] from data[0], so it needs two elements, e.g. [5, 2] gives 3.
 */
package com.calnevia.live.podium.entity

object DiffTransform : (FloatArray) -> Float {

    override fun invoke(data: FloatArray): Float = data[0] - data[1]
}
