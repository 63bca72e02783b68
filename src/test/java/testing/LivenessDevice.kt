/*
 * Plays a Robolectric device for liveness tests. frontCamera registers one front camera and grants
 * its permission. showFace fires the preview's texture callbacks until a two-surface capture
 * session exists, and cameraFrame draws onto the last surface CameraOutputs kept. They must run in
 * that order, since frames need a session's surfaces, and waitFor idles the main looper between
 * steps.
 */
package testing

import android.Manifest
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.util.Size
import android.view.TextureView
import license.LicenseManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * A device with one front camera, its use allowed. Its frames are 16x12 (the codec shadow's buffer
 * is small) and are read as RGBA_8888, which Robolectric's ImageReader delivers.
 */
internal fun frontCamera() {
    val context = RuntimeEnvironment.getApplication()
    LicenseManager.settings.apply {
        recording = true
        imageFormat = PixelFormat.RGBA_8888
    }
    val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(camera).apply {
        set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(16, 12)).build())
    }
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", camera)
    shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
}

/** Runs the main looper until [condition] holds, doing [step] between looks; fails after 1000 steps. */
internal fun waitFor(step: () -> Unit = { Thread.sleep(10) }, condition: () -> Boolean) = repeat(1000) {
    // The condition is tested before each step, and once it holds the remaining rounds do nothing.
    // If it still fails after 1000 rounds, check throws IllegalStateException; with the default
    // step that is about 10 s of sleeping.
    if (!condition()) step().also { shadowOf(getMainLooper()).idle() }
}.also { check(condition()) }

/**
 * The camera delivers one frame, 40 ms after the last: dark, with a light face in the middle when
 * [face]. Then real time passes for the frame to be taken in before the next one.
 */
internal fun cameraFrame(face: Boolean = true) {
    // SystemClock.sleep advances Robolectric's device clock, so the code under test sees frames 40
    // ms apart, which is 25 a second.
    SystemClock.sleep(40)
    val surface = CameraOutputs.outputs.last()
    val canvas = surface.lockHardwareCanvas()
    canvas.drawColor(Color.BLACK)
    // On the 16x12 frame the clip keeps x 4 to 12 and y 3 to 9, an 8x6 block centred on (8, 6), so
    // only that block turns white.
    if (face) canvas.clipRect(4, 3, 12, 9).also { canvas.drawColor(Color.WHITE) }
    surface.unlockCanvasAndPost(canvas)
    Thread.sleep(10)
}

/**
 * Plays the display and the camera for a liveness screen's preview until [done]: the preview's
 * texture becomes available (the camera opens on it) and shows a first frame (the check's clock
 * starts); then the camera delivers frames of a light face on a dark background.
 */
internal fun showFace(preview: TextureView, done: () -> Boolean) {
    CameraOutputs.outputs = emptyList()
    val texture = SurfaceTexture(0)
    preview.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 16, 12)
    waitFor { CameraOutputs.outputs.size == 2 }
    preview.surfaceTextureListener!!.onSurfaceTextureUpdated(texture)
    // Each round draws one face frame, then idles the looper, so done gets at most 1000 frames (40
    // s of device time) to become true.
    waitFor(step = { cameraFrame() }, condition = done)
}
