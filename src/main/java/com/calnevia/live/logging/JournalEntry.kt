/*
 * Shape of one journal record: a type string, optional session and action ids, a time and a
 * payload. Type and Event each derive a lowercase key from the constant's name, so
 * ACTION_RECORD_START gives action_record_start. Payload groups the detail types for attempts,
 * video, camera, files and face alignment, each with its own nullability.
 */
package com.calnevia.live.logging

import com.calnevia.live.network.model.Payload.MetaData.PhoneInfo
import com.google.gson.JsonObject

/**
 * One line of the journal: an event with the session and action it belongs to.
 */
data class JournalEntry(
    val type: String,
    val sessionId: String?,
    val actionId: String?,
    val time: Long,
    val payload: Payload,
) {
    enum class Type {
        CHECK_START,
        CAMERA_RESOLUTIONS,
        EMULATOR_CHECKER,
        ACTION_START,
        ACTION_RESTART,
        ACTION_RECORD_START,
        ACTION_RECORD_FINISH,
        ACTION_RECORD_SAVED,
        ACTION_FAILED;

        /**
         * The key is the constant's name, so renaming a constant changes the text it yields.
         */
        val key get() = name.lowercase()
    }

    enum class Event {
        ON_DEVICE_ANALYSIS_START,
        HYBRID_ANALYSIS_START,
        ON_DEVICE_ANALYSIS_RESULT,
        ON_DEVICE_VIDEO_INFO,
        ON_DEVICE_IMAGE_INFO,
        ON_DEVICE_ALIGN_FACE;

        /**
         * Same rule: ON_DEVICE_ALIGN_FACE yields on_device_align_face.
         */
        val key get() = name.lowercase()
    }

    /**
     * Every field defaults to null, so an entry fills only what it has and the rest stay empty.
     */
    data class Payload(
        val actions: List<String>? = null,
        val action: String? = null,
        val attempts: Attempts? = null,
        val reason: String? = null,
        val video: JsonObject? = null,
        val md5: String? = null,
        val cameraResolution: List<String>? = null,
        val engine: String? = null,
        val engineVersions: List<String>? = null,
        val cameraInfo: CameraInfo? = null,
        val appInfo: Map<String, String>? = null,
        val deviceInfo: PhoneInfo? = null,
        val alignCrop: Alignment? = null,
        val videoInfo: VideoInfo? = null,
        val imageInfo: FileInfo? = null,
        val analysisType: String? = null,
        val mediaIds: List<String>? = null,
        val modelName: String? = null,
        val scores: List<Float>? = null,
        val score: Double? = null,
        val passed: Boolean? = null,
        val threshold: Double? = null,
    ) {
        /**
         * The attempt number and pass total, each beside its limit; any of the four may be null.
         */
        data class Attempts(val attemptCount: Int?, val maxAttempts: Int?, val passTotal: Int?, val maxPassTotal: Int?)

        data class VideoInfo(
            val mediaId: String? = null,
            val hash: String? = null,
            val bitRate: String? = null,
            val duration: Long? = null,
            val encoder: String? = null,
            val frameCount: Int? = null,
            val profile: Int? = null,
            val level: Int? = null,
            val resolution: String? = null,
            val size: Long? = null,
            val frames: List<Long>? = null,
        )

        /**
         * Display, video and preview sizes are always present, as are focal lengths and encoders;
         * only sensor size and fields of view may be null.
         */
        data class CameraInfo(
            val display: Dimensions,
            val video: Dimensions,
            val preview: Dimensions,
            val sensorSize: FloatSize?,
            val focalLengths: List<Float>,
            val fieldsOfView: List<FloatSize>?,
            val encoders: List<String>,
        ) {
            data class Dimensions(val width: Int, val height: Int)
            data class FloatSize(val width: Float, val height: Float)
        }

        data class FileInfo(val path: String, val hash: String, val type: String, val size: Long, val resolution: String)

        /**
         * An optional file description beside the landmark points, each point a list of doubles.
         */
        data class Alignment(val file: FileInfo?, val points: List<List<Double>>)
    }
}
