package media

import android.media.Image

/**
 * A camera frame copied out of its Image as NV21 (Y, then V and U interleaved), so that it
 * outlives the Image.
 */
class ImageFrame(val width: Int, val height: Int, val nv21: ByteArray, val timestampNs: Long) {
    companion object {
        /** Reads a YUV_420_888 image, whatever its strides. */
        fun from(image: Image): ImageFrame {
            val width = image.width
            val height = image.height
            val out = ByteArray(width * height * 3 / 2)
            val (yPlane, uPlane, vPlane) = image.planes
            var index = 0
            for (row in 0 until height) for (col in 0 until width) {
                out[index++] = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
            }
            for (row in 0 until height / 2) for (col in 0 until width / 2) {
                out[index++] = vPlane.buffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                out[index++] = uPlane.buffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
            return ImageFrame(width, height, out, image.timestamp)
        }
    }
}
