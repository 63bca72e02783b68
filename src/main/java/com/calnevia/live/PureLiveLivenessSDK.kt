package com.calnevia.live

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import app.customization.LiveSettings
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.screens.LivenessActivity
import com.calnevia.live.screens.LivenessFragment
import di.AppHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import license.LicenseManager
import license.LicenseSource

/**
 * The SDK's entry point: init first, then hand the liveness screen to the host.
 */
object PureLiveLivenessSDK {

    /**
     * Loads the licence from the sources; a licence error is thrown and also kept for every later
     * call that needs the licence.
     */
    fun init(context: Context, licenseSources: List<LicenseSource>, assetName: String? = null) {
        AppHolder.context = context.applicationContext
        val manager = LicenseManager(CoroutineScope(SupervisorJob() + Dispatchers.IO), LiveSettings())
        LicenseManager.instance = manager
        manager.loadLicense(context, licenseSources, assetName)
    }

    /** Start it with startActivityForResult; the result carries the code and the media. */
    fun createStartIntent(context: Context, actions: List<PureLiveAction>): Intent =
        LivenessActivity.createIntent(context, actions)

    /** Its result is published as fragment result com.calnevia.live.REQUEST_CODE. */
    fun createFragment(actions: List<PureLiveAction>): Fragment = LivenessFragment.newInstance(actions)
}
