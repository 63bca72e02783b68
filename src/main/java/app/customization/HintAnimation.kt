/*
 * Holds mutable hint styling: the gradient color and opacity, the icon size, and a flag that hides
 * the animation.
 */
package app.customization

import app.resources.Colors

data class HintAnimation(
    var hintGradientColor: ColorSpec = ColorSpec.Common(Colors.hintGradient),
    var hintGradientOpacity: Int? = 100,
    var animationIconSize: Int = 80,
    var hideAnimation: Boolean = false
)
