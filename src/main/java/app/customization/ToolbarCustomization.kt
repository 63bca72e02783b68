/*
 * Holds the toolbar's look as one mutable value: the close button's icon and color, the title's
 * text, font, color and placement, and the background. Defaults come from the app's resource
 * constants, and nullable fields start unset.
 */
package app.customization

import app.resources.Colors
import app.resources.Drawables
import app.resources.Styles

data class ToolbarCustomization(
    var closeButtonIcon: Int? = Drawables.closeIcon,
    var closeButtonColor: ColorSpec = ColorSpec.Resource(Colors.foreground),
    var titleText: String? = "Liveness",
    var titleFont: Int? = null,
    var titleSize: Int? = null,
    var titleFontStyle: Int? = null,
    var titleColor: ColorSpec = ColorSpec.Resource(Colors.toolbarTitle),
    var titleAlpha: Int? = null,
    var isTitleCentered: Boolean = true,
    var titleStyle: Int? = Styles.toolbarTitle,
    var backgroundColor: ColorSpec = ColorSpec.Resource(Colors.toolbarBackground),
    var backgroundAlpha: Int = 0
)
