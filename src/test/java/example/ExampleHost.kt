/*
 * Runs the SDK's start end to end through the CameraOutputs shadow and returns the shadow of the
 * finished Activity. main then prints the result code and each media item from that shadow.
 */
package example

import android.app.Activity
import app.customization.ToolbarCustomization
import app.customization.UiCustomization
import com.calnevia.live.PureLiveLivenessSDK
import com.calnevia.live.core.model.PureLiveAction
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import res.R
import testing.CameraOutputs
import testing.frontCamera
import testing.initLicensed
import testing.showFace

/**
 * The SDK's start, as a host runs it under Robolectric: init the SDK, give it the toolbar's title,
 * open the liveness Activity from PureLiveLivenessSDK.createStartIntent, and read the result code
 * and media it gives back. Robolectric's camera shadows stand for the device, and a face is shown to the camera until the
 * check ends. Run it with `mvn -B -o test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraOutputs::class])
class ExampleHost {

    /** A OneShot check in the liveness Activity, run to its end; its result as the host gets it. */
    fun oneShotCheck(): ShadowActivity {
        // PureLiveLivenessSDK.init; the stand-in verifier refuses every licence, so the host then
        // sets the licence payload itself.
        initLicensed()
        PureLiveLivenessSDK.setUiCustomization(UiCustomization(ToolbarCustomization(titleText = "Selfie check")))
        frontCamera()
        val context = RuntimeEnvironment.getApplication()
        val intent = PureLiveLivenessSDK.createStartIntent(context, listOf(PureLiveAction.OneShot))
        // The Activity is loaded by the class name in the intent's component and built with that
        // intent, so the host never names the screen's class itself.
        val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            .let { Robolectric.buildActivity(it, intent).setup().get() }
        // Face frames go to the preview until the Activity is finishing, which is when its result
        // code and intent have been set.
        showFace(screen.findViewById(R.id.preview)) { screen.isFinishing }
        return shadowOf(screen)
    }

    @Test
    fun main() {
        val result = oneShotCheck()
        // The media come back as a serializable array under the MEDIA_RESULT extra, and each item
        // is printed on its own line after the code.
        println("result code: ${result.resultCode}")
        (result.resultIntent.getSerializableExtra("com.calnevia.live.MEDIA_RESULT") as Array<*>).forEach { println("media: $it") }
    }
}
