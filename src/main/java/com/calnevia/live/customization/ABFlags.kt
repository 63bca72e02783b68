/*
 * Remote tuning flags as nested optional groups: attempt counts, log level, podium rules keyed by
 * action name, record bitrate and resolution, plus switches and a short action duration.
 */
package com.calnevia.live.customization

import com.calnevia.live.podium.entity.StageContainer

/**
 * Remote flags, read by Gson; an absent field keeps the SDK's default.
 */
data class ABFlags(
    val attemptsCount: AttemptsCount? = null,
    val logLevel: String? = null,
    val podiumRules: Map<String, StageContainer>? = null,
    val recordSettings: RecordSettings? = null,
    val disallowMultipleOutputs: Boolean? = null,
    val optimizeSemiPlanar: Boolean? = null,
    val saveFailedActionVideo: Boolean? = null,
    val sendBestShot: Boolean? = null,
    val sendOnDeviceFrames: Boolean? = null,
    val shortActionDuration: Int? = null,
) {
    data class AttemptsCount(val single: Int? = null, val common: Int? = null)

    data class RecordSettings(val bitrate: Int? = null, val resolution: Resolution? = null)

    /**
     * Width and height are nullable on their own, so one may come without the other.
     */
    data class Resolution(val width: Int? = null, val height: Int? = null)
}
