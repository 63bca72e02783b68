/*
 * Compresses a bitmap to JPEG in memory and returns those bytes as text.
 */
package processing

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

object BitmapEncoder {
    /** The bitmap as a Base64 JPEG. */
    fun encode(bitmap: Bitmap): String = ByteArrayOutputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        // NO_WRAP keeps the Base64 string on one line, with no line breaks inserted.
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
