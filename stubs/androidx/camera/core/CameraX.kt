/*
 * Stand-in for CameraX (camera-core), which is not served here: only the members the document
 * scanner calls. There is no camera behind it: ProcessCameraProvider.deliver plays the device and
 * hands each frame to the bound use cases. Sizes and strategies asked for are taken as given: the
 * frames come at the size the caller of deliver drew them.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import java.util.concurrent.Executor

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Camera

/** A frame for analysis; the analyzer closes it when done with it. A bitmap holds no buffer to free. */
class ImageProxy(private val bitmap: Bitmap) : AutoCloseable {
    fun toBitmap(): Bitmap = bitmap

    override fun close() = Unit
}

abstract class UseCase {
    internal abstract fun onFrame(frame: Bitmap)
}

class Preview private constructor() : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun interface SurfaceProvider {
        /**
         * CameraX's SurfaceProvider is asked for a Surface through onSurfaceRequested, whereas
         * this one is handed each frame as a bitmap.
         */
        fun onFrame(frame: Bitmap)
    }

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    override fun onFrame(frame: Bitmap) {
        surfaceProvider?.onFrame(frame)
    }

    class Builder {
        fun setTargetResolution(resolution: Size) = this

        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    override fun onFrame(frame: Bitmap) {
        val analyzer = analyzer ?: return
        // Every frame is queued on the executor, even while an earlier one is still being
        // analysed. CameraX with KEEP_ONLY_LATEST drops frames until the current image is closed.
        executor?.execute { analyzer.analyze(ImageProxy(frame)) }
    }

    class Builder {
        fun setTargetResolution(resolution: Size) = this

        fun setBackpressureStrategy(strategy: Int) = this

        fun setImageQueueDepth(depth: Int) = this

        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class UseCaseGroup private constructor(val useCases: List<UseCase>) {
    class Builder {
        private val useCases = mutableListOf<UseCase>()

        fun addUseCase(useCase: UseCase) = apply { useCases.add(useCase) }

        fun build() = UseCaseGroup(useCases.toList())
    }
}
