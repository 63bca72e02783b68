/*
 * Mutable holders for the liveness screen's centre hint, face frame and background, with resource
 * colours from Colors and fixed sizes as defaults.
 */
package app.customization

import app.resources.Colors

/**
 * setupView assigns textSize to TextView.textSize, so it counts as sp.
 */
data class CenterHintCustomization(
    var textColor: ColorSpec = ColorSpec.Resource(Colors.foreground),
    var textSize: Int = 18,
)

/**
 * The frame's height is its width times the shape's aspect ratio.
 */
data class FaceFrameCustomization(
    var geometryType: Shape = Shape.Rectangle(24),
    var strokeWidth: Int = 4,
    var strokeDefaultColor: ColorSpec = ColorSpec.Resource(Colors.frameDefault),
    var strokeFaceInFrameColor: ColorSpec = ColorSpec.Resource(Colors.frameFaceInFrame),
)

/**
 * setupView paints this colour on the screen's root view.
 */
data class BackgroundCustomization(
    var backgroundColor: ColorSpec = ColorSpec.Resource(Colors.background),
)

/** Kept for callers of UiCustomization's nine-argument constructor, which discards it. */
class AntiScamCustomization

/** UiCustomization never holds one. */
class OverlayCustomization
