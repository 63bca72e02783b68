/*
 * Holds one shared Gson instance and a file hash helper that turns any read failure into null.
 */
package utils

import com.google.gson.Gson
import ext.checksum
import java.io.File

object FileUtils {
    val gson = Gson()

    /**
     * MD5 of the file's bytes in hex; null when it cannot be read.
     */
    fun hash(file: File): String? = runCatching { file.checksum() }.getOrNull()
}
