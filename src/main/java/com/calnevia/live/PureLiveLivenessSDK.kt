/*
 * Facade for the host app. init keeps the application context, makes LiveSettings with the flags
 * saved by earlier runs and hands them to a new LicenseManager, which then loads the licence on an
 * IO scope. The setters write straight into LicenseManager.settings; the screen builders only
 * return an intent or fragment for the given actions.
 */
package com.calnevia.live

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import app.customization.LiveSettings
import app.customization.UiCustomization
import app.util.Prefs
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.customization.ABFlags
import com.calnevia.live.screens.LivenessActivity
import com.calnevia.live.screens.LivenessFragment
import core.ErrorListener
import di.AppHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import license.LicenseManager
import license.LicenseSource
import java.util.Locale

/**
 * The SDK's entry point: init first, then hand the liveness screen to the host.
 */
object PureLiveLivenessSDK {

    /**
     * Loads the licence from the sources; a licence error is thrown and also kept for every later
     * call that needs the licence. The remote flags stored by an earlier start are applied again.
     */
    fun init(context: Context, licenseSources: List<LicenseSource>, assetName: String? = null) {
        // The application context is kept, not the one passed, so a passed Activity is not held
        // after it ends.
        AppHolder.context = context.applicationContext
        // Saved flags are applied before the manager gets these settings, so the licence load
        // already sees them.
        val settings = LiveSettings().apply { applyFlags(Prefs.abTestingFlags) }
        // SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope.
        val manager = LicenseManager(CoroutineScope(SupervisorJob() + Dispatchers.IO), settings)
        // A repeated init replaces the earlier manager here.
        LicenseManager.instance = manager
        manager.loadLicense(context, licenseSources, assetName)
    }

    /** Start it with startActivityForResult; the result carries the code and the media. */
    fun createStartIntent(context: Context, actions: List<PureLiveAction>): Intent =
        LivenessActivity.createIntent(context, actions)

    /** Its result is published as fragment result com.calnevia.live.REQUEST_CODE. */
    fun createFragment(actions: List<PureLiveAction>): Fragment = LivenessFragment.newInstance(actions)

    /** The liveness screen's look; call these after init. */
    fun setUiCustomization(uiCustomization: UiCustomization) {
        // The whole UiCustomization is stored; a later call replaces it rather than merging.
        LicenseManager.settings.state = uiCustomization
    }

    /** The language of the liveness screen; null keeps the device's. */
    fun setLocale(locale: Locale?) {
        LicenseManager.settings.locale = locale
    }

    /** Hears the errors that the liveness check reports. */
    fun setErrorListener(errorListener: ErrorListener?) {
        LicenseManager.settings.errorListener = errorListener
    }

    /** The check uses the back camera instead of the front one. */
    fun setUseBackCamera(useBackCamera: Boolean) {
        LicenseManager.settings.useBackCamera = useBackCamera
    }

    /** Remote flags; they are stored and applied again by every later init. */
    fun applyFlags(flags: ABFlags) {
        LicenseManager.settings.applyFlags(flags)
    }
}
