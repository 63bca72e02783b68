/*
 * Wraps the raw floats of one detector output, either as landmark points or as plain values.
 */
package com.calnevia.live.podium.entity

/**
 * One output of the face detector for a frame.
 */
sealed class AnalysisOutput(val values: FloatArray) {
    /** Points as (x, y) pairs in the detector's 240x320 frame. */
    class Landmarks(values: FloatArray) : AnalysisOutput(values) {
        /**
         * Floats 1, 2, 3, 4 give points (1, 2) and (3, 4); an odd count leaves a one-float last
         * point.
         */
        fun points(): List<FloatArray> = values.toList().chunked(2).map { it.toFloatArray() }
    }

    class Value(vararg values: Float) : AnalysisOutput(values)
}
