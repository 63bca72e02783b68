/*
 * from copies an Image into a tightly packed array: width×height luma bytes followed by
 * width×height/2 interleaved V,U bytes. Later code can therefore index the array by width alone.
 * RGBA input is converted pixel by pixel, while YUV input is copied sample by sample.
 */
package media

import android.graphics.PixelFormat
import android.media.Image

/**
 * A camera frame copied out of its Image as NV21 (Y, then V and U interleaved), so that it
 * outlives the Image.
 */
class ImageFrame(val width: Int, val height: Int, val nv21: ByteArray, val timestampNs: Long) {
    companion object {
        /** Reads a YUV_420_888 image, whatever its strides, or an RGBA_8888 one (BT.601). */
        fun from(image: Image): ImageFrame {
            val width = image.width
            val height = image.height
            // For example, 640x480 gives 307200 luma bytes plus 153600 chroma bytes, 460800 in
            // all.
            val out = ByteArray(width * height * 3 / 2)
            if (image.format == PixelFormat.RGBA_8888) {
                val plane = image.planes[0]
                // Chroma comes from the top-left pixel of each 2×2 block; it is not averaged.
                for (row in 0 until height) for (col in 0 until width) {
                    val at = row * plane.rowStride + col * plane.pixelStride
                    val r = plane.buffer.get(at).toInt() and 0xff
                    val g = plane.buffer.get(at + 1).toInt() and 0xff
                    val b = plane.buffer.get(at + 2).toInt() and 0xff
                    // Integer studio-range luma: white (255,255,255) gives 16 + 56100/256 = 16 +
                    // 219 = 235.
                    out[row * width + col] = (16 + (66 * r + 129 * g + 25 * b) / 256).toByte()
                    if (row % 2 == 0 && col % 2 == 0) {
                        // Chroma row row/2 begins at width*height + (row/2)*width. col is even
                        // here, so it lands on the start of that block's V,U pair.
                        val vu = width * height + row / 2 * width + col
                        out[vu] = (128 + (112 * r - 94 * g - 18 * b) / 256).toByte()
                        out[vu + 1] = (128 + (-38 * r - 74 * g + 112 * b) / 256).toByte()
                    }
                }
                return ImageFrame(width, height, out, image.timestamp)
            }
            // Destructuring requires at least three planes. Reading Y through its row and pixel
            // strides skips any padding at the end of each row.
            val (yPlane, uPlane, vPlane) = image.planes
            var index = 0
            for (row in 0 until height) for (col in 0 until width) {
                out[index++] = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
            }
            // One V,U pair per 2×2 block, V first as NV21 requires. Using each chroma plane's own
            // strides handles both planar and semi-planar sources.
            for (row in 0 until height / 2) for (col in 0 until width / 2) {
                out[index++] = vPlane.buffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                out[index++] = uPlane.buffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
            return ImageFrame(width, height, out, image.timestamp)
        }
    }
}
