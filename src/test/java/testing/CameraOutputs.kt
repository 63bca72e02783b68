/*
 * Robolectric shadow of the camera device. It keeps the output surfaces of each capture session as
 * the session is created, then lets the usual shadow behaviour run, so tests can draw frames onto
 * those surfaces.
 */
package testing

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.impl.CameraDeviceImpl
import android.os.Handler
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraDeviceImpl

/** Keeps the capture outputs Robolectric's camera drops: a test plays the camera by drawing on them. */
@Implements(CameraDeviceImpl::class, isInAndroidSdk = false)
class CameraOutputs : ShadowCameraDeviceImpl() {
    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler) {
        CameraOutputs.outputs = outputs
        super.createCaptureSession(outputs, callback, handler)
    }

    companion object {
        /**
         * Each new session overwrites it, and it is volatile so that a test polling from its own
         * thread sees the write.
         */
        @Volatile
        var outputs: List<Surface> = emptyList()
    }
}
