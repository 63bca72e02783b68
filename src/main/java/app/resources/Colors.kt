/*
 * Gathers the colour resource ids that UI defaults point at, plus one packed ARGB value for the
 * hint gradient.
 */
package app.resources

import res.R

object Colors {
    val foreground = R.color.foreground
    val toolbarTitle = R.color.toolbarTitle
    val toolbarBackground = R.color.toolbarBackground
    val background = R.color.background
    val frameDefault = R.color.frameDefault
    val frameFaceInFrame = R.color.frameFaceInFrame

    /** A colour value, not a resource: HintAnimation takes it as ColorSpec.Common. */
    const val hintGradient = 0xFF1B1B1F.toInt()
}
