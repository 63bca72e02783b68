/*
 * Robolectric tests of the liveness analyzer. They cover quality checks on single images and frame
 * archives, comparison of neighbouring media, face cropping from a file, and the licence gate on
 * both checks. Test media are drawn on canvases and written through FileHelper, images as single
 * files and frame sets as zip archives.
 */
package app.liveness

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.util.FileHelper
import com.calnevia.live.PureLiveLivenessSDK
import com.calnevia.live.security.model.LicensePayload
import license.errors.AnalysisException
import license.errors.LicenseException
import media.MediaItem
import media.MediaKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.initLicensed

@RunWith(RobolectricTestRunner::class)
class LivenessAnalyzerTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Grey [left] and [right] halves: the quality stand-in scores it 1 - |left - right| / 255. */
    private fun halves(left: Int, right: Int) = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).apply {
            drawColor(Color.rgb(right, right, right))
            drawRect(0f, 0f, 30f, 80f, Paint().apply { color = Color.rgb(left, left, left) })
        }
    }

    /** A light 400x400 image, with a dark 100x100 face at (100, 150) when [face]. */
    private fun portrait(face: Boolean) = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).apply {
            drawColor(Color.rgb(200, 200, 200))
            if (face) drawRect(100f, 150f, 200f, 250f, Paint().apply { color = Color.rgb(50, 50, 50) })
        }
    }

    private fun image(bitmap: Bitmap) = MediaItem.DerivedMedia(MediaKind.Blank, FileHelper.saveBitmap(context, bitmap)!!)

    private fun archive(vararg frames: Bitmap) =
        MediaItem.OnDeviceFrameMedia(MediaKind.VideoSelfieScan, FileHelper.zipBitmaps(context, frames.toList())!!.path)

    @Test
    fun checkQualityJudgesEachItemsMedianAgainstTheCutoff() {
        initLicensed()
        val image = image(halves(51, 204))
        // Frames scoring 1, 0, 0.3 and 0.1: the median is 0.2, the mean 0.35.
        val frames = archive(halves(128, 128), halves(0, 255), halves(38, 217), halves(13, 242))
        val (passed, _, items) = LivenessAnalyzer.checkQuality(listOf(image, frames, archive()), hybrid = false)

        assertFalse(passed)
        // The image at 0.4 and the archive at 0.2 pass, while the empty archive fails even though
        // its score is 1. One failing item makes the whole check fail.
        assertEquals(listOf(true, true, false), items!!.values.map { it.first })
        // Per-item scores come back in list order: the image, then the archive's median, then the
        // empty archive.
        listOf(0.4f, 0.2f, 1f).zip(items.values.map { it.second }).forEach { (expected, actual) ->
            assertEquals(expected, actual, 0.02f)
        }
        // The same 0.4 image that passed above fails once hybrid is true.
        assertFalse(LivenessAnalyzer.checkQuality(listOf(image), hybrid = true).first)
    }

    @Test
    fun checkQualityOfNoMediaPassesWithoutAnAverage() {
        initLicensed()
        val (passed, average, items) = LivenessAnalyzer.checkQuality(emptyList(), hybrid = false)
        // No items give an empty map and a NaN average, and since nothing fails, the check passes.
        assertTrue(passed && average.isNaN() && items!!.isEmpty())
    }

    @Test
    fun compareMediaScoresNeighbouringPairsAndTheBestPairDecides() {
        initLicensed()
        val face = image(portrait(face = true))
        val sameFace = image(portrait(face = true))
        val blank = image(portrait(face = false))

        // Only neighbours are compared: face with blank, then blank with the same face. Neither
        // pair matches, so the best score stays below 0.84.
        val apart = LivenessAnalyzer.compareMedia(listOf(face, blank, sameFace))
        assertFalse(apart.first)
        assertTrue(apart.second < 0.84f)
        // Here the first neighbouring pair is two identical portraits, which score about 1 and so
        // pass.
        val together = LivenessAnalyzer.compareMedia(listOf(face, sameFace, blank))
        assertTrue(together.first)
        assertEquals(1f, together.second, 0.01f)

        // Fewer than two items throw, with a separate message for an empty list.
        assertEquals(
            "Media list must consist of at least 2 elements",
            assertThrows(AnalysisException::class.java) { LivenessAnalyzer.compareMedia(listOf(face)) }.message,
        )
        assertEquals("No media found", assertThrows(AnalysisException::class.java) { LivenessAnalyzer.compareMedia(emptyList()) }.message)
    }

    @Test
    fun extractCroppedFaceCropsTo3By4AndAlignsTheFace() {
        val blank = LivenessAnalyzer.extractCroppedFaceFromFile(image(portrait(face = false)).path)
        // Without a face the crop is the largest 3:4 region of the 400x400 image, which is
        // 300x400.
        assertEquals(300 to 400, blank.width to blank.height)

        val aligned = LivenessAnalyzer.extractCroppedFaceFromFile(image(portrait(face = true)).path)
        assertEquals(240 to 320, aligned.width to aligned.height)
        // The eyes' midpoint lands at (120, 128) and the face, scaled 2.4 times, spans rows 38 to 278.
        assertEquals(listOf(false, true, true, false), listOf(30, 46, 270, 286).map { Color.red(aligned.getPixel(120, it)) < 128 })
    }

    @Test
    fun bothChecksStayBehindTheLicence() {
        val media = listOf(image(halves(0, 255)), image(halves(0, 255)))
        // Both checks must throw the same exception type with one shared message, so distinct
        // leaves a single entry.
        fun <T : Throwable> messages(type: Class<T>) = listOf(
            assertThrows(type) { LivenessAnalyzer.checkQuality(media, hybrid = false) },
            assertThrows(type) { LivenessAnalyzer.compareMedia(media) },
        ).map { it.message }.distinct()

        // Init without a licence is allowed to fail, and the checks must then report the missing
        // licence.
        runCatching { PureLiveLivenessSDK.init(context, emptyList()) }
        assertEquals(listOf("License is not initialized (App must have a license)"), messages(LicenseException::class.java))
        // A licence with on-device liveness turned off gives an analysis error instead.
        initLicensed(LicensePayload.Features(onDeviceLiveness = false))
        assertEquals(listOf("On-device-liveness is disabled by license"), messages(AnalysisException::class.java))
    }
}
