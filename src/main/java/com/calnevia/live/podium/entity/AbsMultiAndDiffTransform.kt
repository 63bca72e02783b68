/*
 * Applies MULTI_AND_DIFF to the first three elements, then ABS to that single result, e.g. [2, 3,
 * 10] gives 4.
 */
package com.calnevia.live.podium.entity

object AbsMultiAndDiffTransform : (FloatArray) -> Float {

    override fun invoke(data: FloatArray): Float {
        // abs[a0 * a1 - a2]
        return Transformation.ABS.apply(floatArrayOf(Transformation.MULTI_AND_DIFF.apply(data)))
    }
}
