package model

import android.graphics.Bitmap
import android.graphics.Color
import com.calnevia.live.podium.entity.AnalysisOutput

/**
 * Stand-in for the face detection model, which cannot be had here. It takes as the face the part
 * of the frame that stands out from the frame's border, and reports where it is and how large:
 * "face" (its contrast with the border, 0 when nothing stands out), "x", "y" (its centre, 0..1),
 * "size" (its width, 0..1), "brightness" (the frame's mean, 0..1) and "landmarks" (eyes, nose and
 * mouth corners placed on that region, in the model's 240x320 frame).
 */
class FaceDetector : Detector {

    override fun detect(bitmap: Bitmap): Map<String, AnalysisOutput> {
        val grid = Bitmap.createScaledBitmap(bitmap, COLUMNS, ROWS, true)
        val luma = Array(ROWS) { y -> FloatArray(COLUMNS) { x -> luminance(grid.getPixel(x, y)).toFloat() } }
        val border = (0 until COLUMNS).flatMap { listOf(luma[0][it], luma[ROWS - 1][it]) } +
            (0 until ROWS).flatMap { listOf(luma[it][0], luma[it][COLUMNS - 1]) }
        val background = border.average().toFloat()
        val brightness = luma.map { it.average() }.average().toFloat()
        val cells = (0 until ROWS).flatMap { y -> (0 until COLUMNS).map { x -> x to y } }
            .filter { (x, y) -> kotlin.math.abs(luma[y][x] - background) > THRESHOLD }
        if (cells.isEmpty()) {
            return mapOf("face" to AnalysisOutput.Value(0f), "brightness" to AnalysisOutput.Value(brightness))
        }
        val left = cells.minOf { it.first }.toFloat() / COLUMNS
        val right = (cells.maxOf { it.first } + 1).toFloat() / COLUMNS
        val top = cells.minOf { it.second }.toFloat() / ROWS
        val bottom = (cells.maxOf { it.second } + 1).toFloat() / ROWS
        val contrast = kotlin.math.abs(cells.map { (x, y) -> luma[y][x] }.average().toFloat() - background)
        val cx = (left + right) / 2
        val cy = (top + bottom) / 2
        val w = right - left
        val h = bottom - top
        val points = listOf(
            cx - w / 5 to cy - h / 8, cx + w / 5 to cy - h / 8,
            cx to cy + h / 12,
            cx - w / 6 to cy + h / 4, cx + w / 6 to cy + h / 4,
        ).flatMap { (x, y) -> listOf(x * MODEL_WIDTH, y * MODEL_HEIGHT) }
        return mapOf(
            "face" to AnalysisOutput.Value(contrast),
            "x" to AnalysisOutput.Value(cx),
            "y" to AnalysisOutput.Value(cy),
            "size" to AnalysisOutput.Value(w),
            "brightness" to AnalysisOutput.Value(brightness),
            "landmarks" to AnalysisOutput.Landmarks(points.toFloatArray()),
        )
    }

    private companion object {
        const val COLUMNS = 24
        const val ROWS = 32
        const val THRESHOLD = 0.2f
        const val MODEL_WIDTH = 240f
        const val MODEL_HEIGHT = 320f
    }
}

/** A colour's luminance (BT.601), 0..1; the face model stand-ins all read frames by it. */
internal fun luminance(color: Int) =
    (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
