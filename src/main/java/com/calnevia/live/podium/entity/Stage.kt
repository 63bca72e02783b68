/*
 * A podium rule as Gson reads it, checked against a history of frames, each a map from output name
 * to detector output. Every condition reduces a window of one output's values to one number and
 * tests its range; the stage joins the results with OR, or else AND. messageResId looks a string
 * resource up by name at run time.
 */
package com.calnevia.live.podium.entity

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter
import di.AppHolder

/**
 * A podium rule: conditions on the detector's outputs, joined by [union]. Its actions' positive
 * callbacks run when it holds, the negative ones when it does not.
 */
@Keep
data class Stage(
    val conditions: List<Condition> = emptyList(),
    @JsonAdapter(UnionOperatorAdapter::class)
    val union: UnionOperator? = UnionOperator.AND,
    val actions: StageActions = StageActions(emptyList(), emptyList()),
    val message_key: String? = null,
    /** Seconds the action may take, when LiveSettings sets no shortActionDuration. */
    val duration: Int? = null,
) {
    /**
     * The output's values over the last [frames] frames, put through the transformations in
     * order, each reducing its input to one value; it holds within [min]..[max].
     */
    @Keep
    data class Condition(
        val output: String = "",
        @JsonAdapter(TransformationsAdapter::class)
        val transformations: List<Transformation> = emptyList(),
        val frames: Int = 1,
        val min: Float = -Float.MAX_VALUE,
        val max: Float = Float.MAX_VALUE,
    ) {
        /** Null while fewer than [frames] frames hold the output. */
        fun value(history: List<Map<String, AnalysisOutput>>): Float? {
            // With frames 3 and two maps of history there is no value yet, so holds gives false.
            if (history.size < frames) return null
            // The return leaves value itself, so an output missing from any frame in the window
            // gives null.
            val input = history.takeLast(frames).flatMap { outputs -> outputs[output]?.values?.toList() ?: return null }
            // Each step's result is wrapped as a one-float array for the next; with no steps the
            // first raw value is the result.
            return transformations.fold(input.toFloatArray()) { data, transformation ->
                floatArrayOf(transformation.apply(data))
            }.firstOrNull()
        }

        fun holds(history: List<Map<String, AnalysisOutput>>) = value(history)?.let { it in min..max } ?: false
    }

    /**
     * A null union counts as AND; with no conditions, AND holds and OR does not.
     */
    fun holds(history: List<Map<String, AnalysisOutput>>): Boolean =
        if (union == UnionOperator.OR) conditions.any { it.holds(history) } else conditions.all { it.holds(history) }

    /** The string resource named by message_key, if the SDK has one. */
    val messageResId: Int?
        get() = message_key?.let { key ->
            AppHolder.context.resources.getIdentifier(key, "string", AppHolder.context.packageName).takeIf { it != 0 }
        }
}
