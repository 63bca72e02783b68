/*
 * Holds the positive and negative callback lists, each read from JSON by PodiumCallbacksAdapter;
 * @Keep stops the shrinker from removing members that Gson fills by reflection.
 */
package com.calnevia.live.podium.entity

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter

@Keep
data class StageActions(
    @JsonAdapter(PodiumCallbacksAdapter::class)
    val positive: List<PodiumCallback>,
    @JsonAdapter(PodiumCallbacksAdapter::class)
    val negative: List<PodiumCallback>,
)
