/*
 * Handles app-private files: it re-encodes videos with a frame-drop effect through the media3
 * Transformer, hands out and wipes the video and media directories, reuses a single log file, and
 * writes bitmaps as JPEG files or a zip of JPEGs. compressVideo turns the Transformer's listener
 * callbacks into a suspend call and falls back to the input item on failure. saveBitmap and
 * checkMediaDir share the oz_media directory, so clearing it removes saved bitmaps.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import androidx.media3.common.MediaItem as ExoMediaItem
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.effect.FrameDropEffect
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultMuxer
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import android.net.Uri
import di.AppHolder
import media.MediaItem
import media.MediaKind
import logging.JournalLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileHelper {

    /**
     * Runs on the main dispatcher so the Transformer is built on a thread with a Looper, where its
     * listener callbacks arrive.
     */
    suspend fun compressVideo(mediaItem: MediaItem): MediaItem = withContext(Dispatchers.Main) {
        // Output sits next to the source with a prefix, e.g. clip.mp4 becomes compressed_clip.mp4;
        // deleteOnExit only acts at a normal VM exit.
        val newFile = File(mediaItem.file.parent, "compressed_${mediaItem.file.name}")
        newFile.deleteOnExit()
        // The only effect drops frames toward a target of 15 frames per second; audio passes
        // through with no processors.
        val editedMediaItem = EditedMediaItem.Builder(ExoMediaItem.fromUri(Uri.fromFile(mediaItem.file)))
            .setEffects(
                Effects(
                    /* audioProcessors = */ ArrayList<AudioProcessor>(),
                    /* videoEffects = */ listOf(
                        FrameDropEffect.createDefaultFrameDropEffect(
                            15f
                        )
                    )
                )
            )
            .build()
        val context = AppHolder.context

        // Suspends until one of the two listener callbacks resumes it; each callback resumes once,
        // and neither throws into the caller.
        return@withContext suspendCoroutine<MediaItem> { continuation ->
            val listener = object : Transformer.Listener {
                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                    super.onCompleted(composition, exportResult)
                    JournalLogger.logInfo(
                        tag = "ExampleLivenessSDK",
                        message = "Compressing completed. Output Size: ${mediaItem.file.length()} --> ${newFile.length()}"
                    )
                    // An export that finishes but leaves the file missing or empty still returns
                    // the original item; kind falls back to MediaKind.Blank when absent.
                    continuation.resume(
                        when (newFile.exists() && newFile.length() != 0L) {
                            true -> MediaItem.VideoItem(
                                kind = mediaItem.kind ?: MediaKind.Blank,
                                filePath = newFile.absolutePath,
                                labels = mediaItem.labels,
                            )
                            false -> mediaItem
                        }
                    )
                }

                override fun onError(
                    composition: Composition,
                    exportResult: ExportResult,
                    exportException: ExportException
                ) {
                    super.onError(composition, exportResult, exportException)
                    JournalLogger.logError(exportException.stackTraceToString())
                    // The error is logged and swallowed, and the caller gets the uncompressed item
                    // back.
                    continuation.resume(mediaItem)
                }
            }
            // The muxer factory gets 3000 ms as its maximum delay between samples.
            val transformer = Transformer.Builder(context)
                .setMuxerFactory(DefaultMuxer.Factory(3000L))
                .setListener(listener)
                .build()
            transformer.start(editedMediaItem, newFile.absolutePath)
        }
    }

    /**
     * Returns the named file in the private oz_video directory, creating it empty if missing; an
     * existing file comes back with its contents intact.
     */
    fun getVideoFile(context: Context, fileName: String): File {
        val dir = context.getDir("oz_video", Context.MODE_PRIVATE)
        if (dir.exists().not()) dir.mkdir()
        val file = File(dir, fileName)
        if (file.exists().not()) {
            file.createNewFile()
        }
        file.deleteOnExit()
        return file
    }

    // Deletes the video directory with its contents; null when there is no such directory.
    fun checkVideoDir(context: Context): Result<Boolean?> {
        return runCatching {
            val dir = context.getDir("oz_video", Context.MODE_PRIVATE)
            if (dir.exists() && dir.isDirectory) {
                dir.deleteRecursively()
            } else {
                null
            }
        }
    }

    /**
     * Always resolves to the same default.log.txt in the logs directory, so every caller shares
     * one file.
     */
    fun getLogFile(): File {
        val dir = AppHolder.context.getDir("logs", Context.MODE_APPEND)
        if (dir.exists().not()) dir.mkdir()
        val file = File(dir, "default.log.txt")
        // Start a new log once the old one is past the size limit.
        if (file.length() > 20_000_000_000L) file.delete()
        if (file.exists().not()) {
            file.createNewFile()
        }
        return file
    }

    // Deletes the media directory with its contents; null when there is no such directory.
    fun checkMediaDir(context: Context): Result<Boolean?> {
        return runCatching {
            val dir = context.getDir("oz_media", Context.MODE_PRIVATE)
            if (dir.exists() && dir.isDirectory) {
                dir.deleteRecursively()
            } else {
                null
            }
        }
    }

    /**
     * Writes at JPEG quality 100 under a random UUID name, so calls never overwrite each other;
     * returns null when nothing was written.
     */
    fun saveBitmap(context: Context, bitmap: Bitmap): String? {
        val dir = context.getDir("oz_media", Context.MODE_PRIVATE)
        val fileName = "${UUID.randomUUID()}.jpg"
        val file = File(dir, fileName)

        FileOutputStream(file).use { fOutputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream)
        }

        if (file.length() > 0) {
            return file.absolutePath
        }
        return null
    }

    /**
     * Packs each bitmap as a separate JPEG entry with its own random name; any exception along the
     * way yields null instead of a file.
     */
    fun zipBitmaps(context: Context, bitmaps: List<Bitmap>): File? {
        return try {
            val mediaDir = context.getDir("media", Context.MODE_PRIVATE)
            val outFile = File(mediaDir, "${UUID.randomUUID()}.zip")

            val buffer = ByteArray(8192)
            ZipOutputStream(
                BufferedOutputStream(FileOutputStream(outFile))
            ).use { out ->
                bitmaps.forEach { bitmap ->
                    ByteArrayOutputStream().use { baos ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                        // putNextEntry closes the previous entry, so no closeEntry call is needed
                        // between bitmaps.
                        out.putNextEntry(ZipEntry("${UUID.randomUUID()}.jpg"))
                        val bais = ByteArrayInputStream(baos.toByteArray())
                        BufferedInputStream(bais).use { origin ->
                            var count: Int
                            // Copies the in-memory JPEG into the entry in 8 KB chunks until read
                            // returns -1.
                            while (origin.read(buffer).also { count = it } != -1) {
                                out.write(buffer, 0, count)
                            }
                        }
                    }
                }
            }
            outFile
        } catch (e: Exception) {
            null
        }
    }
}
