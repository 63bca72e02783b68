/*
 * Short aliases for the SDK's drawable, style and raw resource ids, so other code names these
 * objects instead of R.
 */
package app.resources

import res.R

object Drawables {
    val closeIcon = R.drawable.close_icon
}

/**
 * A type alias, not a copy: every style id in R.style is reached through Styles.
 */
typealias Styles = R.style

/** Hint animations: one placeholder image each. */
object Animations {
    val accessories = R.raw.accessories
    val arrowDown = R.raw.arrow_down
    val arrowLeft = R.raw.arrow_left
    val arrowRight = R.raw.arrow_right
    val arrowUp = R.raw.arrow_up
    val closeEye = R.raw.close_eye
    val fadeDown = R.raw.fade_down
    val fadeLeft = R.raw.fade_left
    val fadeRight = R.raw.fade_right
    val fadeUp = R.raw.fade_up
    val fromSmile = R.raw.from_smile
    val lightOff = R.raw.light_off
    val lightOn = R.raw.light_on
    val openEye = R.raw.open_eye
    val openEyeWide = R.raw.open_eye_wide
    val toSmile = R.raw.to_smile
    val zoomIn = R.raw.zoom_in
    val zoomOut = R.raw.zoom_out
}
