/*
 * convert decodes an NV21 frame into ARGB pixels, then scales and rotates it in one filtered
 * Bitmap.createBitmap call. Nothing is cached, so each call allocates a full-size pixel array and
 * two bitmaps.
 */
package media

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Size

/**
 * Turns camera frames into upright bitmaps.
 */
internal class OrientationHelper {

    /** The sensor's turn against the device's natural orientation. */
    enum class Orientation(val degrees: Int) {
        DEG_0(0),
        DEG_90(90),
        DEG_180(180),
        DEG_270(270),
    }

    /**
     * The frame scaled to [size] and turned by the orientation, so a landscape sensor frame at 270
     * gives a portrait bitmap.
     */
    fun convert(frame: ImageFrame, size: Size, orientation: Orientation): Bitmap {
        val pixels = IntArray(frame.width * frame.height)
        val chroma = frame.width * frame.height
        for (y in 0 until frame.height) for (x in 0 until frame.width) {
            val luma = (frame.nv21[y * frame.width + x].toInt() and 0xff) - 16
            // Each 2×2 block shares one V,U pair at chroma + (y/2)*width + (x/2)*2. For example, x
            // = 5 and y = 3 give chroma + width + 4.
            val uv = chroma + (y / 2) * frame.width + (x / 2) * 2
            val v = (frame.nv21[uv].toInt() and 0xff) - 128
            val u = (frame.nv21[uv + 1].toInt() and 0xff) - 128
            // Studio-range inverse conversion: luma 16 with neutral chroma gives black, and luma
            // 235 gives 1.164*219, which truncates to 254.
            val c = 1.164f * luma
            val r = (c + 1.596f * v).toInt().coerceIn(0, 255)
            val g = (c - 0.392f * u - 0.813f * v).toInt().coerceIn(0, 255)
            val b = (c + 2.017f * u).toInt().coerceIn(0, 255)
            pixels[y * frame.width + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
        val source = Bitmap.createBitmap(pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888)
        val matrix = Matrix().apply {
            // size is the size before rotation. At 90 or 270 degrees the bitmap's width and height
            // are size's, swapped. createBitmap shifts the rotated result back to the origin.
            postScale(size.width.toFloat() / frame.width, size.height.toFloat() / frame.height)
            postRotate(orientation.degrees.toFloat())
        }
        return Bitmap.createBitmap(source, 0, 0, frame.width, frame.height, matrix, true)
    }

    /** Nothing is held between frames. */
    fun release() = Unit
}
