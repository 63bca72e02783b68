/*
 * Hosts a liveness session as a full-screen activity that implements LivenessScreen, so the
 * controller and shared view helpers can drive it. onCreate builds the controller, inflates and
 * sets up the layout, then asks for camera permission. Only after the permission is granted is the
 * controller started and startLiveness run on the stored binding. Callers build the intent with
 * createIntent, which packs the actions as enum ordinals that the lazy actions property decodes.
 * finishWithResult returns the outcome as result extras, and stopping the activity ends the
 * session.
 */
package com.calnevia.live.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.calnevia.live.core.model.PureLiveAction
import contract.LivenessScreen
import databinding.LivenessBinding
import license.LicenseManager
import locale.LocaleContextHelper
import logging.JournalLogger
import media.MediaItem
import session.LivenessController
import session.LivenessControllerFactory
import app.customization.AnimatedIconBase
import app.customization.UiCustomization

internal class LivenessActivity : AppCompatActivity(), LivenessScreen {

    override var binding: LivenessBinding? = null
    override var controller: LivenessController? = null

    override val config: UiCustomization = LicenseManager.settings.state
    override val showVersionNumber: Boolean = LicenseManager.license().shouldShowVersionNumber

    private var shownIcon: AnimatedIconBase? = null
    private var busy: Boolean = false
    override var wrappedContext: Context? = null
    private var animator: ViewPropertyAnimator? = null

    override fun getContext(): Context = this
    override fun getActivity(): Activity = this

    override fun isBusy(): Boolean = busy
    override fun setBusy(busy: Boolean) { this.busy = busy }

    override fun getShownIcon(): AnimatedIconBase? = shownIcon
    override fun setShownIcon(icon: AnimatedIconBase?) { shownIcon = icon }

    override fun getAnimator(): ViewPropertyAnimator? = animator
    override fun setAnimator(animator: ViewPropertyAnimator?) { this.animator = animator }

    /**
     * Decodes the ordinals written by createIntent, so [0, 2] becomes values()[0] and values()[2].
     * A missing extra gives an empty list, and an out-of-range ordinal throws on first access.
     */
    override val actions: List<PureLiveAction> by lazy {
        intent.getIntArrayExtra("com.calnevia.live.ACTIONS")?.map { PureLiveAction.values()[it] }.orEmpty()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // The activity keeps newBase as its own base context; the locale-wrapped copy is only
        // stored in wrappedContext.
        wrappedContext = LocaleContextHelper.wrap(newBase, LicenseManager.settings.locale)
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, which the result
     * API requires. On a denial the activity finishes without setResult, so the caller sees the
     * default cancelled code.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            controller?.start(this, actions, lifecycleScope)
            binding?.let { startLiveness(it) }
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        controller = LivenessControllerFactory.create(this)

        JournalLogger.log("PureLiveLivenessSDK", "Liveness activity onCreate")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val binding = LivenessBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (config.hideStatusBar) {
            configureWindow(binding)
        }
        setupView(binding)
        // Assigned before the permission result can arrive, so the grant branch's binding?.let
        // finds it.
        this.binding = binding
        // The permission is requested only on first creation, not again after a recreation.
        if (savedInstanceState == null) {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Lays out edge to edge, hides the system bars and sends inset changes to applyWindowInsets.
     */
    fun configureWindow(binding: LivenessBinding) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, binding.root).hide(WindowInsetsCompat.Type.systemBars())
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            applyWindowInsets(binding, view, insets)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        controller?.onDestroy()
        controller = null
        binding = null
    }

    /**
     * Leaving the foreground stops the controller and finishes the activity, so the session is not
     * resumed. No result is set here, so the caller gets any earlier result or the default
     * cancelled code.
     */
    override fun onStop() {
        JournalLogger.log("PureLiveLivenessSDK", "Liveness activity onStop")
        controller?.stop()
        super.onStop()
        finish()
    }

    override fun onBackPressed() {
        JournalLogger.log("PureLiveLivenessSDK", "back or close pressed")
        // Back press ends the session with result code 13
        finishWithResult(13)
    }

    // The results of the liveness recording will be received here
    override fun finishWithResult(resultCode: Int, error: String?, mediaResults: Array<MediaItem>?) {
        // Extras are added only when non-null, so readers must treat an absent error or media
        // extra as none.
        val data = Intent()
        error?.let { data.putExtra("com.calnevia.live.ERROR_MESSAGE", it) }
        mediaResults?.let { data.putExtra("com.calnevia.live.MEDIA_RESULT", it) }
        setResult(resultCode, data)
        finish()
    }

    companion object {
        private fun applyWindowInsets(
            binding: LivenessBinding,
            view: View,
            windowInsets: WindowInsetsCompat
        ): WindowInsetsCompat {
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // For example, a top inset of 63 px gives the status bar view a height of 63, while a
            // zero top leaves its height unchanged. The casts need the status bar inside a
            // RelativeLayout and the root inside a FrameLayout, or they throw ClassCastException.
            if (insets.top != 0) {
                binding.statusBar.layoutParams = (binding.statusBar.layoutParams as RelativeLayout.LayoutParams).apply {
                    height = insets.top
                }
            }
            view.layoutParams = (view.layoutParams as FrameLayout.LayoutParams).apply {
                bottomMargin = insets.bottom
            }
            // CONSUMED stops the insets from reaching child views.
            return WindowInsetsCompat.CONSUMED
        }

        fun createIntent(context: Context, actions: List<PureLiveAction>): Intent {
            return Intent(context, LivenessActivity::class.java).apply {
                putExtra("com.calnevia.live.ACTIONS", actions.map { it.ordinal }.toIntArray())
            }
        }
    }
}
