/*
 * Builds one matrix from the two eye landmarks and draws the source bitmap through it, with
 * filtering, onto a new 240 by 320 bitmap; the other landmarks are not read.
 */
package app.liveness

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Aligns a face to the 240x320 frame the face models take.
 */
internal object AlignmentUtil {
    private const val WIDTH = 240
    private const val HEIGHT = 320

    /** The eyes' span as a share of the width, and the height of their line. */
    private const val EYE_SPAN = 0.4f
    /**
     * The eye midpoint lands at x 120, half of 240, and y 128, which is 0.4 of 320.
     */
    private const val EYE_LINE = 0.4f

    /**
     * [points] are the landmarks as shares of the bitmap's width and height, the eyes first. The
     * face is turned until the eyes are level, scaled to a fixed eye span and centred.
     */
    fun align(bitmap: Bitmap, points: Array<DoubleArray>): Bitmap {
        val lx = (points[0][0] * bitmap.width).toFloat()
        val ly = (points[0][1] * bitmap.height).toFloat()
        val rx = (points[1][0] * bitmap.width).toFloat()
        val ry = (points[1][1] * bitmap.height).toFloat()
        // The angle of the line from the first eye to the second; rotating by its negative makes
        // that line level.
        val angle = Math.toDegrees(atan2((ry - ly).toDouble(), (rx - lx).toDouble())).toFloat()
        // Scale makes the eye distance 96 pixels, 0.4 of 240: eyes 192 pixels apart are halved.
        val scale = WIDTH * EYE_SPAN / hypot(rx - lx, ry - ly)
        val matrix = Matrix().apply {
            // Post calls apply in call order: move the eye midpoint to the origin, level, scale,
            // then place.
            postTranslate(-(lx + rx) / 2, -(ly + ry) / 2)
            postRotate(-angle)
            postScale(scale, scale)
            postTranslate(WIDTH / 2f, HEIGHT * EYE_LINE)
        }
        return Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).also {
            Canvas(it).drawBitmap(bitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        }
    }
}
