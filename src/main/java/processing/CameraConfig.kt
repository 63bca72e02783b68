/*
 * One shared camera capture setting, a two-element array with width before height.
 */
package processing

object CameraConfig {
    /** Width and height the camera is asked for. */
    val targetResolution = intArrayOf(1280, 720)
}
