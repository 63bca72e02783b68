/*
 * Holds the version label's text appearance with resource defaults; only the text style cannot
 * change after construction.
 */
package app.customization

import app.resources.Colors
import app.resources.Styles

data class VersionLabelCustomization(
    var textFont: Int? = null,
    var textSize: Int? = null,
    var textFontStyle: Int? = null,
    var textColor: ColorSpec = ColorSpec.Resource(Colors.foreground),
    var textAlpha: Int? = null,
    val textStyle: Int = Styles.versionLabel
)
