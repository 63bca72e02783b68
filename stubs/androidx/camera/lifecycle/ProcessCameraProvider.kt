/*
 * Stand-in for CameraX's ProcessCameraProvider (camera-lifecycle), which is not served here.
 * deliver(frame) plays the camera: each frame goes to the bound Preview and ImageAnalysis.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup): Camera {
        // Owner and selector are ignored, so use cases stay bound until unbindAll. CameraX also
        // unbinds them when the owner's lifecycle is destroyed.
        synchronized(bound) { bound.addAll(group.useCases) }
        return Camera()
    }

    fun unbindAll() = synchronized(bound) { bound.clear() }

    /** The frames a camera run gives: each to every use case bound at the time. */
    fun deliver(frame: Bitmap) = synchronized(bound) { bound.toList() }.forEach { it.onFrame(frame) }

    /** Resolved at once: the provider needs no start-up. */
    class Future internal constructor(private val provider: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)

        fun get() = provider
    }

    companion object {
        val instance = ProcessCameraProvider()

        fun getInstance(context: Context) = Future(instance)
    }
}
