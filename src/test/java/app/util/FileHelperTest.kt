/*
 * Robolectric tests of FileHelper. They cover saving and zipping bitmaps, reusing video files by
 * name, clearing the media and video directories, and compressing a video on the main dispatcher.
 */
package app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper.getMainLooper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import media.MediaItem
import media.MediaKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.initLicensed
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class FileHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun mediaFilesAreWrittenReadBackAndCleared() {
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
        val image = File(FileHelper.saveBitmap(context, bitmap)!!)
        // The zip's two entries and the saved file must all decode back as images 6 pixels high.
        ZipFile(FileHelper.zipBitmaps(context, listOf(bitmap, bitmap))).use { zip ->
            val images = zip.entries().toList().map { zip.getInputStream(it).readBytes() } + image.readBytes()
            assertEquals(listOf(6, 6, 6), images.map { BitmapFactory.decodeByteArray(it, 0, it.size).height })
        }
        val video = FileHelper.getVideoFile(context, "a.mp4").apply { writeText("frames") }
        // Asking for the same name again gives the same file, so its content reads back.
        assertEquals("frames", FileHelper.getVideoFile(context, "a.mp4").readText())

        // Clearing reports success(true) and deletes what was written before.
        assertEquals(Result.success(true), FileHelper.checkVideoDir(context))
        assertFalse(video.exists())
        assertEquals(Result.success(true), FileHelper.checkMediaDir(context))
        assertFalse(image.exists())
    }

    /**
     * compressVideo runs on Dispatchers.Main, and Robolectric's main looper runs that work only
     * when idled. The helper idles it every 10 ms for up to 500 rounds, about 5 seconds, and
     * getCompleted throws if the job is still running then.
     */
    private fun compress(item: MediaItem) = CoroutineScope(Dispatchers.Main).async { FileHelper.compressVideo(item) }.also { result ->
        repeat(500) { if (!result.isCompleted) Thread.sleep(10).also { shadowOf(getMainLooper()).idle() } }
    }.getCompleted()

    @Test
    fun compressVideoGivesTheCompressedItemOrTheOriginalOnError() {
        initLicensed()
        val video = FileHelper.getVideoFile(context, "v.mp4").apply { writeText("video") }
        val compressed = MediaItem.VideoItem(MediaKind.VideoSelfieScan, "${video.parent}/compressed_v.mp4")
        // A successful compression names its output compressed_ plus the original name, in the
        // same directory.
        assertEquals(compressed, compress(MediaItem.VideoItem(MediaKind.VideoSelfieScan, video.path)))
        val missing = MediaItem.VideoItem(MediaKind.VideoSelfieScan, "${video.parent}/gone.mp4")
        // A missing source gives back the very item passed in.
        assertEquals(missing, compress(missing))
    }
}
