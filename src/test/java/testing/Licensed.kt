/*
 * Prepares a test's SDK: it clears stored A/B configs, points AppHolder at the Robolectric
 * application, runs init, and returns the licence holding a payload the test chooses.
 */
package testing

import app.util.Prefs
import com.calnevia.live.PureLiveLivenessSDK
import com.calnevia.live.security.model.LicensePayload
import di.AppHolder
import license.LicenseManager
import org.robolectric.RuntimeEnvironment

/**
 * Inits the SDK as a host does. The stand-in verifier refuses every licence, so the test then sets
 * the licence payload itself.
 */
internal fun initLicensed(
    features: LicensePayload.Features = LicensePayload.Features(onDeviceLiveness = true),
    configs: LicensePayload.Configs? = null,
): LicenseManager {
    // Flags that an earlier test gave the SDK would be applied by init.
    AppHolder.context = RuntimeEnvironment.getApplication()
    Prefs.putValues(Prefs.KEY_AB_TESTING_CONFIGS to null)
    // Whatever init throws is ignored, so the payload below is set even when initialisation fails.
    runCatching { PureLiveLivenessSDK.init(RuntimeEnvironment.getApplication(), emptyList()) }
    // By default only on-device liveness is enabled, and configs stays null.
    return LicenseManager.license().apply { licensePayload = LicensePayload(features = features, configs = configs) }
}
