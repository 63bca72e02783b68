/*
 * Runs on-device face analysis in two checks: a quality check that scores frames from each media
 * item, and a biometry comparison that scores pairs of aligned face crops. Both checks first
 * require the full SDK flag and a license that enables on-device liveness, then log a start event,
 * and finally log the scores and verdict through JournalLogger. Frames come from videos (three
 * sampled frames), zipped frame archives or single image files. For comparison, faces are cropped
 * to 3:4 and aligned with detector landmarks before scoring. The models live in lazy properties,
 * so they load on first use or when reset is called.
 */
package app.liveness

import analysis.AnalysisItem
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Size
import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.podium.entity.AnalysisOutput
import config.SdkConfig
import media.MediaItem
import model.Detector
import model.FaceProcessor
import model.ScoreModel
import model.Scorer
import di.AppHolder
import license.LicenseManager
import license.errors.AnalysisException
import logging.JournalLogger
import utils.FileUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

/**
 * Provides on-device liveness and biometry analysis.
 */
object LivenessAnalyzer {
    /**
     * Scores single frames for checkQuality; built lazily so the model loads only when first
     * needed.
     */
    private val scorer: Scorer<Bitmap, Float> by lazy { FaceProcessor() }
    private val detector: Detector by lazy { AppHolder.detector() }
    /**
     * Scores two aligned face crops against each other for compareMedia.
     */
    private val pairScorer: Scorer<Pair<Bitmap, Bitmap>, Float> by lazy { ScoreModel() }

    /**
     * Crops the image at [filePath] to 3:4 and aligns the detected face.
     */
    fun extractCroppedFaceFromFile(filePath: String): Bitmap {
        val source = loadCropped(filePath)
        // Only the first Landmarks output is used; any other output types from the detector are
        // skipped.
        val landmarks = detector.detect(source).values
            .asSequence()
            .filterIsInstance<AnalysisOutput.Landmarks>()
            .firstOrNull()

        // With no landmarks, the 3:4 crop is returned unaligned and no alignment event is logged.
        val box = landmarks?.points() ?: return source
        // The first coordinate is scaled by 240, every other one by 320.
        val normalized: Array<DoubleArray> =
            box.map { coords -> coords.mapIndexed { index, value -> value.toDouble() / if (index == 0) 240 else 320 }.toDoubleArray() }.toTypedArray()

        JournalLogger.log(
            JournalEntry.Event.ON_DEVICE_ALIGN_FACE,
            JournalEntry.Payload(
                alignCrop = JournalEntry.Payload.Alignment(buildMediaInfo(filePath), normalized.map { arr -> arr.toList() })
            )
        )
        return AlignmentUtil.align(source, normalized)
    }

    /**
     * Runs a full comparison across provided media items and returns a result.
     */
    @Throws(AnalysisException::class, FileNotFoundException::class)
    fun compareMedia(mediaList: List<MediaItem>): Triple<Boolean, Float, Map<MediaItem, Pair<Boolean, Float>>?> {
        if (!SdkConfig.fullSdk)
            throw AnalysisException("To run the on-device analysis, please ensure you use the full SDK version")
        if (!LicenseManager.license().isOnDeviceLivenessEnabled) throw AnalysisException("On-device-liveness is disabled by license")

        // A run passes when the best pair score reaches 0.84; for example, scores 0.7 and 0.86
        // give max 0.86, which passes.
        val threshold = 0.84
        // The start event is logged before the URL checks, so a run rejected for missing media is
        // still journaled as started.
        logStart(AnalysisItem.AnalysisKind.BIOMETRY, mediaList.map { a -> a.id }, pairScorer.modelName(), false)
        // Items without a URL are dropped before counting, so two items where one lacks a URL fail
        // the size check below.
        val urls = mediaList.mapNotNull { a -> a.url }.ifEmpty { throw AnalysisException("No media found") }
        if (urls.size < 2) throw AnalysisException("Media list must consist of at least 2 elements")
        val images = urls.map { url ->
            extractCroppedFaceFromFile(url).run {
                // Each aligned face is also written as a PNG with a random name into the app's
                // files directory; the bitmap itself is returned unchanged.
                compress(Bitmap.CompressFormat.PNG, 100, FileOutputStream(File(AppHolder.context.filesDir, "${UUID.randomUUID()}.png")))
                this
            }
        }
        // Only neighbouring images are compared (three images give the pairs 1–2 and 2–3). A
        // scorer failure counts as 0 for that pair instead of aborting the run.
        val scores = images.zipWithNext().map { (a, b) -> runCatching { pairScorer.score(a to b) }.getOrDefault(0.0f) }
        val max = scores.maxOrNull() ?: 0f
        val passed = max.toDouble() >= threshold
        logResult(AnalysisItem.AnalysisKind.BIOMETRY, scores, max.toDouble(), passed, threshold)
        // No per-media map is produced for biometry, so the third element is always null here.
        return Triple(passed, max, null)
    }

    /**
     * Assesses image quality for a set of media items; hybrid mode uses a stricter cutoff.
     */
    @Throws(AnalysisException::class)
    fun checkQuality(mediaList: List<MediaItem>, hybrid: Boolean): Triple<Boolean, Float, Map<MediaItem, Pair<Boolean, Float>>?> {
        if (!SdkConfig.fullSdk)
            throw AnalysisException("To run the on-device analysis, please ensure you use the full SDK version")
        if (!LicenseManager.license().isOnDeviceLivenessEnabled) throw AnalysisException("On-device-liveness is disabled by license")

        logStart(AnalysisItem.AnalysisKind.QUALITY, mediaList.map { a -> a.id }, scorer.modelName(), hybrid)
        // A frame passes when its score is at or below the cutoff, so the hybrid cutoff of 0.3
        // admits fewer items than 0.5.
        val cutoff = if (hybrid) 0.3 else 0.5
        val collectedScores = ArrayList<Float>()
        val perMediaScores = LinkedHashMap<MediaItem, Pair<Boolean, Float>>()

        for (media in mediaList) {
            val frameScores = extractScores(media)
            collectedScores.addAll(frameScores)
            val sorted = frameScores.sorted()
            val mid = sorted.size / 2
            // An item with no scores gets 1, which exceeds either cutoff and so marks it as
            // failed.
            val medianScore = if (sorted.isEmpty()) 1f else {
                // For sorted scores 0.2, 0.4, 0.6 and 0.8, mid is 2 and the median is (0.4+0.6)/2
                // = 0.5; with one score, mid is 0 and that score is used.
                if (mid != 0 && sorted.size % 2 == 0) (sorted[mid - 1] + sorted[mid]) / 2 else sorted[mid]
            }
            perMediaScores[media] = (medianScore <= cutoff) to medianScore
        }

        val allPassed = perMediaScores.values.all { it.first }
        val flat = perMediaScores.values.map { it.second }
        // The logged list holds every frame score, while the returned score is the mean of the
        // per-item medians. An empty media list yields allPassed true and a NaN mean.
        logResult(AnalysisItem.AnalysisKind.QUALITY, collectedScores, flat.average(), allPassed, cutoff)
        return Triple(allPassed, flat.average().toFloat(), perMediaScores)
    }

    /**
     * Loads the scoring models on a background thread.
     */
    fun reset() {
        // Reading the lazy properties forces their models to load off the caller's thread; the
        // detector is not touched here.
        thread {
            scorer
            pairScorer
        }
    }

    /**
     * Any decode or scoring exception yields an empty list, which the median step turns into a
     * failing score of 1.
     */
    private fun extractScores(media: MediaItem): List<Float> = runCatching {
        val frames = media.decodeFrames()
        when {
            frames.isNotEmpty() -> frames.map { scorer.score(it) }
            else -> emptyList()
        }
    }.getOrElse {
        emptyList()
    }

    private fun MediaItem.decodeFrames(): List<Bitmap> = when (this) {
        is MediaItem.VideoItem -> MediaMetadataRetriever().let { mm ->
            try {
                // The retriever has its own descriptor once the call returns, so the stream closes.
                videoFile.inputStream().use { mm.setDataSource(it.fd) }
                // A missing duration falls back to 0, making all three samples the first frame.
                val durationMs = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
                    ?: 0L
                // Start, middle and end of the video, in microseconds.
                val total = durationMs * 1000
                // A 4000 ms video gives a total of 4,000,000 µs and samples at 0, 2,000,000 and
                // 4,000,000.
                val samples = listOf(0L, total / 2, total)
                val frames = samples.map { sample -> mm.getFrameAtTime(sample, MediaMetadataRetriever.OPTION_CLOSEST) }
                JournalLogger.log(
                    JournalEntry.Event.ON_DEVICE_VIDEO_INFO, JournalEntry.Payload(
                        videoInfo = JournalEntry.Payload.VideoInfo(
                            mediaId = id,
                            hash = FileUtils.hash(source),
                            duration = total,
                            resolution = frames.firstOrNull()?.let { img -> "${img.height}x${img.width}" }
                                ?: "",
                            size = source.length(),
                            frames = samples
                        )
                    )
                )
                frames
            } finally {
                // Released in finally so the retriever is freed even when extraction or logging
                // throws.
                mm.release()
            }
        }

        is MediaItem.OnDeviceFrameMedia -> ZipInputStream(FileInputStream(path)).use { zipStream ->
            generateSequence { zipStream.nextEntry }
                .map { BitmapFactory.decodeStream(ByteArrayInputStream(zipStream.readBytes())) }
                .toList()
        }

        is MediaItem.DerivedMedia -> {
            // Single images log their file info before decoding, and yield a one-frame list.
            JournalLogger.log(
                JournalEntry.Event.ON_DEVICE_IMAGE_INFO,
                JournalEntry.Payload(imageInfo = buildMediaInfo(path))
            )
            listOf(BitmapFactory.decodeFile(path))
        }
    }

    /**
     * Any failure while reading the file yields null rather than an exception, so logging never
     * breaks the caller.
     */
    private fun buildMediaInfo(filePath: String): JournalEntry.Payload.FileInfo? = runCatching {
        val fileHash = FileUtils.hash(File(filePath)).orEmpty()
        val dimensions = BitmapFactory.decodeFile(filePath).let { bmp -> "${bmp.height}x${bmp.width}" }
        val fileSize = File(filePath).length()
        // Text after the last dot; a path with no dot yields the whole path.
        val typeOnly = filePath.substringAfterLast(".")
        JournalEntry.Payload.FileInfo(filePath, fileHash, typeOnly, fileSize, dimensions)
    }.getOrNull()

    private fun logStart(kind: AnalysisItem.AnalysisKind, ids: List<String>, model: String, hybrid: Boolean) {
        JournalLogger.log(
            if (hybrid) JournalEntry.Event.HYBRID_ANALYSIS_START else JournalEntry.Event.ON_DEVICE_ANALYSIS_START,
            JournalEntry.Payload(analysisType = kind.name, mediaIds = ids, modelName = model)
        )
    }

    private fun logResult(kind: AnalysisItem.AnalysisKind, scores: List<Float>, score: Double, ok: Boolean, cutoff: Double) {
        JournalLogger.log(
            JournalEntry.Event.ON_DEVICE_ANALYSIS_RESULT,
            JournalEntry.Payload(analysisType = kind.name, scores = scores, score = score, passed = ok, threshold = cutoff)
        )
    }

    // Crops the image from the top-left corner to a 3:4 aspect ratio.
    private fun loadCropped(filePath: String): Bitmap {
        val src = BitmapFactory.decodeFile(filePath)
        val w = src.width
        val h = src.height
        // For 1080x1920, 4320 is less than 5760, so the result is 1080x1440; an exact 3:4 image is
        // returned as is.
        val size = when (compareValues(w * 4, h * 3)) {
            -1 -> Size(w, (w / 0.75f).toInt())
            1 -> Size((h * 0.75f).toInt(), h)
            else -> return src
        }
        // The crop keeps the top and left edges and cuts from the bottom or right.
        return Bitmap.createBitmap(src, 0, 0, size.width, size.height)
    }
}
