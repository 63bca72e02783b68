/*
 * Pure choices over the camera's supported sizes: whether sensor and display axes are swapped, and
 * which sizes to record and preview at.
 */
package camera

import android.util.Size
import android.view.Surface

/**
 * Picks the camera's sizes for the screen and the recording.
 */
internal object CameraSizeUtil {
    private const val MAX_VIDEO_WIDTH = 1280

    /** The sensor is turned 90° against the display, so width and height trade places. */
    fun areDimensionsSwapped(sensorOrientation: Int, displayRotation: Int): Boolean = when (displayRotation) {
        // Example: a sensor at 90 gives true at ROTATION_0 and false at ROTATION_90, where only 0
        // or 180 swap.
        Surface.ROTATION_0, Surface.ROTATION_180 -> sensorOrientation == 90 || sensorOrientation == 270
        else -> sensorOrientation == 0 || sensorOrientation == 180
    }

    /**
     * The requested resolution's largest size that fits within it; without one, the largest up
     * to 1280 wide. When none fits, the smallest size there is.
     */
    fun chooseVideoSize(choices: Array<Size>, resolution: Size?): Size {
        val fitting = choices.filter {
            if (resolution != null) it.width <= resolution.width && it.height <= resolution.height else it.width <= MAX_VIDEO_WIDTH
        }
        // Areas are compared as Long so large sizes cannot overflow Int. Without a resolution,
        // 1920x1080 and 1280x720 give 1280x720; an empty array makes minBy throw.
        return fitting.maxByOrNull { it.width.toLong() * it.height } ?: choices.minBy { it.width.toLong() * it.height }
    }

    /** The smallest size that covers the view; when none does, the largest. */
    fun choosePreviewSize(choices: Array<Size>, width: Int, height: Int): Size =
        choices.filter { it.width >= width && it.height >= height }.minByOrNull { it.width.toLong() * it.height }
            ?: choices.maxBy { it.width.toLong() * it.height }
}
