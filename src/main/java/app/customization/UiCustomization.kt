/*
 * Bundles the per-part customizations of the screen's UI with the status bar and dialog style
 * options into one immutable value. A second constructor also takes an anti-scam customization but
 * drops it, so that getter and the overlay getter always return null. Equality comes from the data
 * class over the eight primary properties, while hashCode and toString are written by hand over
 * the same fields.
 */
package app.customization

data class UiCustomization(
    val toolbarCustomization: ToolbarCustomization = ToolbarCustomization(),
    val centerHintCustomization: CenterHintCustomization = CenterHintCustomization(),
    val hintAnimation: HintAnimation = HintAnimation(),
    val faceFrameCustomization: FaceFrameCustomization = FaceFrameCustomization(),
    val versionLabelCustomization: VersionLabelCustomization = VersionLabelCustomization(),
    val backgroundCustomization: BackgroundCustomization = BackgroundCustomization(),
    val hideStatusBar: Boolean = true,
    val dialogStyle: Int? = null
) {
    /**
     * Takes an anti-scam customization only to discard it, so the result equals an object built
     * from the first eight arguments alone.
     */
    constructor(
        toolbarCustomization: ToolbarCustomization,
        centerHintCustomization: CenterHintCustomization,
        hintAnimation: HintAnimation,
        faceFrameCustomization: FaceFrameCustomization,
        versionLabelCustomization: VersionLabelCustomization,
        backgroundCustomization: BackgroundCustomization,
        hideStatusBar: Boolean,
        dialogStyle: Int?,
        antiScamCustomization: AntiScamCustomization?
    ) : this(
        toolbarCustomization,
        centerHintCustomization,
        hintAnimation,
        faceFrameCustomization,
        versionLabelCustomization,
        backgroundCustomization,
        hideStatusBar,
        dialogStyle
    )

    // The anti-scam customization is never stored; it is always null.
    val antiScamCustomization: AntiScamCustomization?
        get() = null

    /**
     * Always null, and left out of both hashCode and toString.
     */
    val overlayCustomization: OverlayCustomization?
        get() = null

    /**
     * Mixes the eight stored properties in declaration order with the usual multiply-by-31 step,
     * then adds one more step for the anti-scam slot, so objects that are equal also hash equal.
     */
    override fun hashCode(): Int {
        var result = toolbarCustomization.hashCode()
        result = result * 31 + centerHintCustomization.hashCode()
        result = result * 31 + hintAnimation.hashCode()
        result = result * 31 + faceFrameCustomization.hashCode()
        result = result * 31 + versionLabelCustomization.hashCode()
        result = result * 31 + backgroundCustomization.hashCode()
        result = result * 31 + (if (hideStatusBar) 1 else 0)
        // A null dialog style counts as 0.
        result = result * 31 + (dialogStyle?.hashCode() ?: 0)
        // Slot for the always-null anti-scam customization
        return result * 31 + 0
    }

    /**
     * Labels the class UICustomization and always prints antiScamCustomization=null.
     */
    override fun toString(): String =
        "UICustomization(toolbarCustomization=" + toolbarCustomization +
            ", centerHintCustomization=" + centerHintCustomization +
            ", hintAnimation=" + hintAnimation +
            ", faceFrameCustomization=" + faceFrameCustomization +
            ", versionLabelCustomization=" + versionLabelCustomization +
            ", backgroundCustomization=" + backgroundCustomization +
            ", hideStatusBar=" + hideStatusBar +
            ", dialogStyle=" + dialogStyle +
            ", antiScamCustomization=" + null + ")"
}
