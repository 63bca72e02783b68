/*
 * Defines aspect-ratio presets, where only Rectangle takes its own corner radius.
 */
package app.customization

sealed class Shape(val aspectRatio: Float, val radius: Int = 0) {
    object SquareShape : Shape(1.1f)
    object WideShape : Shape(1.6f)
    data class Rectangle(val cornersRadius: Int) : Shape(1.6f, cornersRadius)
}
