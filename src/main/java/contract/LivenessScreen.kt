/*
 * Shared contract for the two liveness hosts: each supplies the binding, controller, config and
 * its busy, icon and animator state, and the default methods apply the look and start the camera.
 * setupView reads config and writes straight into the binding's views, turning dp sizes and
 * percentage alphas into pixels and 0..255. startLiveness does nothing while controller is null.
 */
package contract

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.ViewPropertyAnimator
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.widget.TextViewCompat
import app.customization.AnimatedIconBase
import app.customization.UiCustomization
import app.util.DeviceInfo
import com.calnevia.live.core.model.PureLiveAction
import databinding.LivenessBinding
import media.MediaItem
import session.LivenessController

/**
 * A screen that hosts a liveness check: LivenessActivity or LivenessFragment.
 */
internal interface LivenessScreen {
    var binding: LivenessBinding?
    var controller: LivenessController?
    val config: UiCustomization
    val showVersionNumber: Boolean

    /** The context whose resources speak the SDK's locale. */
    val wrappedContext: Context?
    val actions: List<PureLiveAction>

    fun getContext(): Context?

    fun getActivity(): Activity?

    fun isBusy(): Boolean

    fun setBusy(busy: Boolean)

    /** The hint animation on show. */
    fun getShownIcon(): AnimatedIconBase?

    fun setShownIcon(icon: AnimatedIconBase?)

    fun getAnimator(): ViewPropertyAnimator?

    fun setAnimator(animator: ViewPropertyAnimator?)

    fun finishWithResult(resultCode: Int, error: String? = null, mediaResults: Array<MediaItem>? = null)

    /**
     * Applies the UiCustomization: toolbar, centre hint, hint animation, face frame, background
     * and version label.
     */
    fun setupView(binding: LivenessBinding) {
        val context = binding.root.context
        // Sizes below are in dp and become pixels through this density.
        val density = context.resources.displayMetrics.density
        with(config.toolbarCustomization) {
            // The appearance goes first, so the colour and size set below override what it sets.
            titleStyle?.let { TextViewCompat.setTextAppearance(binding.title, it) }
            binding.title.text = titleText
            titleFont?.let { binding.title.typeface = ResourcesCompat.getFont(context, it) }
            // Style follows font, since it passes the current typeface and so keeps the chosen
            // font.
            titleFontStyle?.let { binding.title.setTypeface(binding.title.typeface, it) }
            // Not centred, the title sits at the start, after the close button.
            if (!isTitleCentered) binding.title.updateLayoutParams<RelativeLayout.LayoutParams> {
                removeRule(RelativeLayout.CENTER_IN_PARENT)
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.END_OF, binding.closeButton.id)
            }
            binding.title.setTextColor(titleColor.resolve(context))
            titleSize?.let { binding.title.textSize = it.toFloat() }
            // A percentage: 60 gives an alpha of 0.6.
            titleAlpha?.let { binding.title.alpha = it / 100f }
            binding.toolbar.setBackgroundColor(backgroundColor.resolve(context))
            // Percentage to 0..255 by integer maths: 50 gives 127. setBackgroundColor above leaves
            // a background drawable to change.
            binding.toolbar.background.alpha = backgroundAlpha * 255 / 100
            closeButtonIcon?.let { binding.closeButton.setImageResource(it) }
            binding.closeButton.setColorFilter(closeButtonColor.resolve(context))
            // The close button ends the check as back does, with 13.
            binding.closeButton.setOnClickListener { getActivity()?.onBackPressed() }
        }
        with(config.centerHintCustomization) {
            binding.centerHint.setTextColor(textColor.resolve(context))
            binding.centerHint.textSize = textSize.toFloat()
        }
        with(config.hintAnimation) {
            // A 64 icon at density 2.5 gives 160 pixels each way.
            binding.hintIcon.layoutParams.width = (animationIconSize * density).toInt()
            binding.hintIcon.layoutParams.height = (animationIconSize * density).toInt()
            binding.hintIcon.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(hintGradientColor.resolve(context))
                // A null opacity means full; 40 gives 102 of 255.
                alpha = (hintGradientOpacity ?: 100) * 255 / 100
            }
            // Hiding changes visibility only; size and background are still set above.
            if (hideAnimation) binding.hintIcon.isVisible = false
        }
        with(config.faceFrameCustomization) {
            // The height follows the width already in the layout params: a width of 600 and a
            // ratio of 1.25 give 750.
            binding.faceFrame.layoutParams.height = (binding.faceFrame.layoutParams.width * geometryType.aspectRatio).toInt()
            binding.faceFrame.background = GradientDrawable().apply {
                // The shape's radius is in dp, like the stroke width.
                cornerRadius = geometryType.radius * density
                // The stroke starts in the default colour; the face-in-frame colour is not applied
                // here.
                setStroke((strokeWidth * density).toInt(), strokeDefaultColor.resolve(context))
            }
        }
        binding.root.setBackgroundColor(config.backgroundCustomization.backgroundColor.resolve(context))
        with(config.versionLabelCustomization) {
            // Shown by the screen's showVersionNumber, not by this customisation.
            binding.versionLabel.isVisible = showVersionNumber
            // textStyle is always applied, unlike the toolbar's optional titleStyle, and comes
            // before colour and size so they win.
            TextViewCompat.setTextAppearance(binding.versionLabel, textStyle)
            textFont?.let { binding.versionLabel.typeface = ResourcesCompat.getFont(context, it) }
            textFontStyle?.let { binding.versionLabel.setTypeface(binding.versionLabel.typeface, it) }
            binding.versionLabel.text = DeviceInfo.appVersion
            binding.versionLabel.setTextColor(textColor.resolve(context))
            textSize?.let { binding.versionLabel.textSize = it.toFloat() }
            textAlpha?.let { binding.versionLabel.alpha = it / 100f }
        }
    }

    /** Starts the camera preview on the screen's texture. */
    fun startLiveness(binding: LivenessBinding) {
        controller?.attach(binding.preview)
    }
}
