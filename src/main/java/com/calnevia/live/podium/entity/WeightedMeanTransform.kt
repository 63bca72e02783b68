/*
 * Averages with weights 1 through n, e.g. [2, 4] gives 10/3; empty input gives 0/0, which is NaN.
 */
package com.calnevia.live.podium.entity

object WeightedMeanTransform : (FloatArray) -> Float {

    override fun invoke(data: FloatArray): Float {
        // (1*a0 + 2*a1 + ... + n*a(n-1)) / (1 + 2 + ... + n)
        var i = 0

        return data.map { it * ++i }.sum() / (1..data.size).sum()
    }
}
