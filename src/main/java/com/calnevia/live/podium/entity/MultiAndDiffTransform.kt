/*
 * Needs at least three elements and ignores any beyond them, e.g. [2, 3, 10] gives -4.
 */
package com.calnevia.live.podium.entity

object MultiAndDiffTransform : (FloatArray) -> Float {

    override fun invoke(data: FloatArray): Float {
        // a0 * a1 - a2
        return (data[0] * data[1]) - data[2]
    }
}
