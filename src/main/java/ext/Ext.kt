/*
 * Small helpers: a streamed file hash, the shared Gson instance, a free-space test and a landscape
 * normalisation for sizes.
 */
package ext

import android.content.Context
import android.util.Size
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import utils.FileUtils

/**
 * Reads 8 KB at a time, so a large video is never held in memory whole. An unknown algorithm name
 * throws from getInstance before the file is opened.
 */
fun File.checksum(algorithm: String = "MD5"): String {
    val digest = MessageDigest.getInstance(algorithm)
    inputStream().use { input ->
        val buffer = ByteArray(8192)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    // Each digest byte becomes two lowercase hex digits, so MD5 yields 32 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

fun gson(): Gson = FileUtils.gson

/**
 * At least 50 MB free in the app's files directory, enough for the action videos.
 */
fun Context.hasEnoughStorage(): Boolean = filesDir.usableSpace >= 50L * 1024 * 1024

/**
 * Landscape, as LiveSettings.resolution: the longer side becomes the width.
 */
fun Size.normalized(): Size = if (width >= height) this else Size(height, width)
