/*
 * The camera-side contract: initialize takes the actions and a lifecycle scope, and openCamera
 * draws onto a preview SurfaceTexture. The implementation holds the previewSize and released
 * state.
 */
package liveness

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Size
import androidx.lifecycle.LifecycleCoroutineScope
import com.calnevia.live.core.model.PureLiveAction

/**
 * The camera side of a liveness check, as its controller drives it.
 */
internal interface PreviewProvider {
    var previewSize: Size?
    var released: Boolean

    fun initialize(context: Context, actions: List<PureLiveAction>, lifecycleCoroutineScope: LifecycleCoroutineScope)

    fun openCamera(previewSurfaceTexture: SurfaceTexture)

    fun stopCamera()

    fun restartAction()

    fun onDestroy()
}
