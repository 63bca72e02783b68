/*
 * Stand-in for media3-transformer, which is not served here: only the members FileHelper calls.
 * It does not transcode: start writes the input file's bytes to the output path on a worker
 * thread and reports through the Listener on the main looper.
 */
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor
import java.io.File
import java.io.IOException

/** Effects are not applied: the stand-in copies. */
class Effects(audioProcessors: List<AudioProcessor>, videoEffects: List<Effect>)

class EditedMediaItem private constructor(val mediaItem: MediaItem) {
    class Builder(private val mediaItem: MediaItem) {
        fun setEffects(effects: Effects) = this

        fun build() = EditedMediaItem(mediaItem)
    }
}

class Composition(items: List<EditedMediaItem>)

class ExportResult(fileSizeBytes: Long)

class ExportException(message: String, cause: Throwable?) : Exception(message, cause)

interface Muxer {
    interface Factory
}

class DefaultMuxer {
    class Factory(maxDelayBetweenSamplesMs: Long) : Muxer.Factory
}

class Transformer private constructor(private val listener: Listener?) {

    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}

        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(context: Context) {
        private var listener: Listener? = null

        fun setMuxerFactory(factory: Muxer.Factory) = this

        fun setListener(listener: Listener) = apply { this.listener = listener }

        fun build() = Transformer(listener)
    }

    fun start(editedMediaItem: EditedMediaItem, path: String) {
        val composition = Composition(listOf(editedMediaItem))
        // Listener calls always go to the main looper. Media3 uses the looper of the thread that
        // built the Transformer unless another is set.
        val main = Handler(Looper.getMainLooper())
        Thread {
            val result = runCatching {
                // Only a MediaItem with a local file path works; any other input ends in onError.
                val input = editedMediaItem.mediaItem.localConfiguration?.uri?.path ?: throw IOException("No input")
                File(input).copyTo(File(path), overwrite = true).length()
            }
            main.post {
                result.onSuccess { listener?.onCompleted(composition, ExportResult(it)) }
                    .onFailure { listener?.onError(composition, ExportResult(0), ExportException("Export failed", it)) }
            }
        }.start()
    }
}
