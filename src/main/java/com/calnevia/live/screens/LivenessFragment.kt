/*
 * Runs the liveness session as an embeddable fragment, driven through LivenessScreen like the
 * activity. The controller lives from onCreate to onDestroy. The binding exists only between
 * onViewCreated and onDestroyView. Results go to the parent fragment manager as a fragment result
 * bundle, and then the fragment removes itself.
 */
package com.calnevia.live.screens

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.calnevia.live.core.model.PureLiveAction
import contract.LivenessScreen
import databinding.LivenessBinding
import license.LicenseManager
import locale.LocaleContextHelper
import logging.JournalLogger
import media.MediaItem
import res.R
import session.LivenessController
import session.LivenessControllerFactory
import app.customization.AnimatedIconBase
import app.customization.UiCustomization

internal class LivenessFragment private constructor() : Fragment(R.layout.fragment_liveness), LivenessScreen {

    override var binding: LivenessBinding? = null
    override var controller: LivenessController? = null

    override val config: UiCustomization = LicenseManager.settings.state
    override val showVersionNumber: Boolean = LicenseManager.license().shouldShowVersionNumber

    private var shownIcon: AnimatedIconBase? = null
    private var busy: Boolean = false
    /**
     * Lazy caches its first value, so a first read before the fragment is attached would keep null
     * for the fragment's lifetime.
     */
    override val wrappedContext: Context? by lazy { context?.let { LocaleContextHelper.wrap(it, LicenseManager.settings.locale) } }

    private var animator: ViewPropertyAnimator? = null

    override fun getShownIcon(): AnimatedIconBase? = shownIcon
    override fun setShownIcon(icon: AnimatedIconBase?) { shownIcon = icon }

    override fun getAnimator(): ViewPropertyAnimator? = animator
    override fun setAnimator(animator: ViewPropertyAnimator?) { this.animator = animator }

    override fun isBusy(): Boolean = busy
    override fun setBusy(busy: Boolean) { this.busy = busy }

    override val actions: List<PureLiveAction> by lazy {
        // requireArguments throws unless newInstance set the arguments. Ordinals decode as in the
        // activity, with an empty list when the array is missing.
        requireArguments().getIntArray("com.calnevia.live.ACTIONS")?.map { PureLiveAction.values()[it] }.orEmpty()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        controller = LivenessControllerFactory.create(this)

        // Bound to this fragment's lifecycle, so the callback is active only while the fragment is
        // started and is removed when it is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back press ends the session with result code 13
                finishWithResult(13)
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        controller?.onDestroy()
        controller = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Pausing only stops the controller and leaves the fragment in place. onViewCreated does not
     * run again on resume, so nothing here restarts the session.
     */
    override fun onPause() {
        super.onPause()
        JournalLogger.log("PureLiveLivenessSDK", "Liveness fragment onPause")
        controller?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The controller and startLiveness run before the binding field is assigned at the end, so
        // that field is still null during these calls.
        controller?.start(requireContext(), actions, lifecycleScope)

        val binding = LivenessBinding.bind(view)
        startLiveness(binding)

        setupView(binding)
        this.binding = binding
    }

    // The results of the liveness recording will be received here
    override fun finishWithResult(resultCode: Int, error: String?, mediaResults: Array<MediaItem>?) {
        // Error and media entries are stored even when null. The result code is carried inside the
        // bundle alongside them.
        val resultData = bundleOf(
            "com.calnevia.live.EXTRA_RESULT_CODE" to resultCode,
            "com.calnevia.live.ERROR_MESSAGE" to error,
            "com.calnevia.live.MEDIA_RESULT" to mediaResults
        )
        setFragmentResult("com.calnevia.live.REQUEST_CODE", resultData)
        // commit() is asynchronous, so the fragment is removed on a later main-thread pass.
        parentFragmentManager.beginTransaction().remove(this@LivenessFragment).commit()
    }

    companion object {
        fun newInstance(actions: List<PureLiveAction>) = LivenessFragment().apply {
            arguments = bundleOf("com.calnevia.live.ACTIONS" to actions.map { it.ordinal }.toIntArray())
        }
    }
}
