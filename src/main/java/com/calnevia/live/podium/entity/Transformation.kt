/*
 * Pairs each JSON key with a FloatArray-to-Float function. Composite entries call other entries'
 * apply, and each function reads its own count of leading elements (one, two or three), so callers
 * must size arrays to match.
 */
package com.calnevia.live.podium.entity

import androidx.annotation.Keep

@Keep
enum class Transformation(val key: String, val apply: (FloatArray) -> Float) {
    DIFF("diff", DiffTransform),
    SUB("sub", SubTransform),
    ABS("abs", AbsTransform),
    DEGREES("degrees", DegreesTransform),
    IDENT("ident", IdentTransform),
    ABS_DEGREES("abs_degrees", AbsDegreesTransform),
    MIN("min", MinTransform),
    MAX("max", MaxTransform),
    MEAN("mean", MeanTransform),
    MEAN_STRONG("mean_strong", MeanStrongTransform),
    WEIGHTED_MEAN("weighted_mean", WeightedMeanTransform),
    MULTI_AND_DIFF("multi_and_diff", MultiAndDiffTransform),
    ABS_MULTI_AND_DIFF("abs_multi_and_diff", AbsMultiAndDiffTransform),
}
