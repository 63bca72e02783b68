package app.customization

import app.resources.Animations

/**
 * Customization for all possible actions.
 */
data class Icons(
    val accessories: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.accessories),
    val arrowDown: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.arrowDown, Orientation.BOTTOM),
    val arrowLeft: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.arrowLeft, Orientation.LEFT),
    val arrowRight: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.arrowRight, Orientation.RIGHT),
    val arrowUp: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.arrowUp),
    val closeEye: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.closeEye),
    val fadeDown: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.fadeDown),
    val fadeLeft: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.fadeLeft),
    val fadeRight: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.fadeRight),
    val fadeUp: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.fadeUp),
    val fromSmile: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.fromSmile),
    val lightOff: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.lightOff),
    val lightOn: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.lightOn),
    val openEye: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.openEye),
    val openEyeWide: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.openEyeWide),
    val toSmile: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.toSmile),
    val zoomIn: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.zoomIn),
    val zoomOut: AnimatedIconBase = AnimatedIconBase.AnimatedIcon(Animations.zoomOut),
)
