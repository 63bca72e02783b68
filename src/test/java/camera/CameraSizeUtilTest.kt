/*
 * Checks camera size helpers: whether sensor and display rotation swap dimensions, video size
 * choice with and without a target, and preview size choice for two view sizes.
 */
package camera

import android.util.Size
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Test

class CameraSizeUtilTest {

    @Test
    fun sizesFollowTheSensorTheResolutionAndTheView() {
        // Sensor 270 at rotation 0 swaps width and height, while sensor 90 at rotation 270 does
        // not.
        assertEquals(true to false, CameraSizeUtil.areDimensionsSwapped(270, Surface.ROTATION_0) to CameraSizeUtil.areDimensionsSwapped(90, Surface.ROTATION_270))
        val sizes = arrayOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))
        assertEquals(Size(640, 480), CameraSizeUtil.chooseVideoSize(sizes, Size(800, 600)))
        assertEquals(Size(1280, 720), CameraSizeUtil.chooseVideoSize(sizes, null))
        assertEquals(Size(1280, 720), CameraSizeUtil.choosePreviewSize(sizes, 1000, 700))
        assertEquals(Size(1920, 1080), CameraSizeUtil.choosePreviewSize(sizes, 2400, 1080))
    }
}
