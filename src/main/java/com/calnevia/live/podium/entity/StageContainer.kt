/*
 * Groups the start, reset and gesture Stage values into one object that @Keep protects from
 * shrinking.
 */
package com.calnevia.live.podium.entity

import androidx.annotation.Keep

@Keep
data class StageContainer(
    val start: Stage,
    val reset: Stage,
    val gesture: Stage,
)
