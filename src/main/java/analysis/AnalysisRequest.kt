/*
 * Collects media and metadata through a Builder, then sends them as one multipart POST on an IO
 * coroutine. enqueue repeats the upload up to the configured count and calls onDone on that
 * coroutine with the first success or the last failure. The returned Cancellable cancels the job.
 */
package analysis

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.network.ApiFactory
import app.util.DeviceInfo
import core.Cancellable
import di.AppHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import license.LicenseManager
import media.MediaItem
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import utils.FileUtils

/**
 * Uploads media, with the device's payload and the metadata, to the analysis API; tried as often
 * as LiveSettings.uploadSettings allows.
 */
class AnalysisRequest private constructor(private val media: List<MediaItem>, private val metadata: Map<String, String>) {

    class Builder {
        private val media = mutableListOf<MediaItem>()
        private var metadata = emptyMap<String, String>()

        fun addMedia(item: MediaItem) = apply { media.add(item) }

        fun setMetadata(metadata: Map<String, String>) = apply { this.metadata = metadata }

        /**
         * toList copies the items, so later addMedia calls on this builder leave a built request
         * unchanged.
         */
        fun build() = AnalysisRequest(media.toList(), metadata)
    }

    /** onDone gets the analysis id, or the last error. */
    fun enqueue(onDone: (Result<String>) -> Unit): Cancellable {
        val job = CoroutineScope(Dispatchers.IO).launch {
            val settings = LicenseManager.settings.uploadSettings
            // This failure is what onDone gets when attemptsCount is zero or less, since a range
            // such as 1..0 is empty.
            var result: Result<String> = Result.failure(IllegalStateException("Not sent"))
            for (attempt in 1..settings.attemptsCount) {
                // The wait falls only between tries: three attempts give two delays, none before
                // the first.
                if (attempt > 1) delay(settings.attemptsTimeout)
                // runCatching turns any throw from upload, such as a failed status, into a
                // failure, so the next try runs.
                result = runCatching { upload() }
                if (result.isSuccess) break
            }
            onDone(result)
        }
        return Cancellable { job.cancel() }
    }

    private suspend fun upload(): String {
        val json = "application/json".toMediaType()
        val cameraPermission = ContextCompat.checkSelfPermission(AppHolder.context, android.Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        val parts = media.map {
            // Each part is named after the item's kind, or media when it has none, and sent as raw
            // bytes under the file's name.
            MultipartBody.Part.createFormData(it.kind?.name ?: "media", it.file.name, it.file.asRequestBody("application/octet-stream".toMediaType()))
        }
        val response = ApiFactory.createApiService().upload(
            FileUtils.gson.toJson(DeviceInfo.getPayload(cameraPermission)).toRequestBody(json),
            FileUtils.gson.toJson(metadata).toRequestBody(json),
            parts,
        )
        // A non-success status or an empty body leaves null, which checkNotNull raises as an
        // IllegalStateException carrying the HTTP code.
        return checkNotNull(response.body()?.id.takeIf { response.isSuccessful }) { "Upload failed: ${response.code()}" }
    }
}
