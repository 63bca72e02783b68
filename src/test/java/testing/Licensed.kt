package testing

import com.calnevia.live.PureLiveLivenessSDK
import com.calnevia.live.security.model.LicensePayload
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
    runCatching { PureLiveLivenessSDK.init(RuntimeEnvironment.getApplication(), emptyList()) }
    return LicenseManager.license().apply { licensePayload = LicensePayload(features = features, configs = configs) }
}
