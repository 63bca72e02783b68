/*
 * Draws one path: the full drawable area plus the hole rectangle, filled with the even-odd rule so
 * the hole stays unpainted. Alpha and colour filter go straight to the shared paint.
 */
package processing

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Shades a width x height area but for a hole: the rectangle documents are held in.
 */
class MaskDrawable(private val hole: RectF, private val width: Int, private val height: Int, color: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    override fun draw(canvas: Canvas) {
        val path = Path().apply {
            // Even-odd leaves any point inside both rectangles unfilled, and that cuts the hole.
            // The default winding rule would fill it, since both rectangles run clockwise.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(hole, Path.Direction.CW)
        }
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun getAlpha() = paint.alpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Reported as translucent because the paint's colour and alpha can let whatever is behind show
     * through.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
