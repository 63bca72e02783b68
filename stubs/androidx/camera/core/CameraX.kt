/*
 * Stand-in for CameraX (camera-core), which is not served here: only the members the document
 * scanner calls. There is no camera behind it: ProcessCameraProvider.deliver plays the device and
 * hands each frame to the bound use cases.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import java.util.concurrent.Executor

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

class Camera(val cameraSelector: CameraSelector)

/** A frame for analysis; the analyzer closes it when done with it. */
class ImageProxy(private val bitmap: Bitmap) : AutoCloseable {
    val width get() = bitmap.width
    val height get() = bitmap.height

    @Volatile
    var isClosed = false
        private set

    fun toBitmap(): Bitmap = bitmap

    override fun close() {
        isClosed = true
    }
}

abstract class UseCase {
    internal abstract fun onFrame(frame: Bitmap)
}

class Preview private constructor(val targetResolution: Size?) : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    override fun onFrame(frame: Bitmap) {
        surfaceProvider?.onFrame(frame)
    }

    class Builder {
        private var resolution: Size? = null

        fun setTargetResolution(resolution: Size) = apply { this.resolution = resolution }

        fun build() = Preview(resolution)
    }
}

class ImageAnalysis private constructor(val targetResolution: Size?, val backpressureStrategy: Int, val imageQueueDepth: Int) : UseCase() {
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
        executor?.execute { analyzer.analyze(ImageProxy(frame)) }
    }

    class Builder {
        private var resolution: Size? = null
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        private var depth = 6

        fun setTargetResolution(resolution: Size) = apply { this.resolution = resolution }

        fun setBackpressureStrategy(strategy: Int) = apply { this.strategy = strategy }

        fun setImageQueueDepth(depth: Int) = apply { this.depth = depth }

        fun build() = ImageAnalysis(resolution, strategy, depth)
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
