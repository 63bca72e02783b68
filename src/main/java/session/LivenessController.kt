/*
 * Sits between a liveness screen and its presenter. It passes setup to the presenter, opens and
 * stops the camera as the preview's SurfaceTexture comes and goes, and turns presenter callbacks
 * into view changes. Every view change is posted to the main thread and skipped when the screen
 * has no binding. The finished flag lets at most one result through and blocks any result after
 * onDestroy.
 */
package session

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleCoroutineScope
import app.customization.AnimatedIconBase
import app.customization.Orientation
import com.calnevia.live.core.model.PureLiveAction
import contract.LivenessScreen
import databinding.LivenessBinding
import liveness.LivenessPresenter
import liveness.LivenessView
import liveness.PreviewProvider
import media.MediaItem
import res.Strings

/**
 * Joins a liveness screen to its presenter: the presenter reports here, and this drives the
 * presenter's camera from the screen's preview.
 */
internal class LivenessController(private val screen: LivenessScreen) : LivenessView, TextureView.SurfaceTextureListener {
    private val presenter = LivenessPresenter.create(this)
    private val provider: PreviewProvider = presenter
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by the first preview update, so the start time is recorded only once.
     */
    private var previewRunning = false
    private var finished = false

    fun start(context: Context, actions: List<PureLiveAction>, scope: LifecycleCoroutineScope) {
        provider.initialize(context, actions, scope)
    }

    /** The camera opens once the preview's SurfaceTexture is there. */
    fun attach(preview: TextureView) {
        preview.surfaceTextureListener = this
        // A texture that is already available will not fire onSurfaceTextureAvailable for a newly
        // set listener, so the camera is opened here at once.
        preview.surfaceTexture?.takeIf { preview.isAvailable }?.let { provider.openCamera(it) }
    }

    fun stop() = provider.stopCamera()

    /** A result still on its way no longer reaches the screen. */
    fun onDestroy() {
        // Any onResult block that runs after this point finds the flag true and drops its result.
        finished = true
        provider.released = true
        provider.onDestroy()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = provider.openCamera(surface)

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        provider.stopCamera()
        // Returning true lets the TextureView release the SurfaceTexture itself once the camera
        // has stopped.
        return true
    }

    /** The first preview frame starts the check's clock. */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        if (!previewRunning) {
            previewRunning = true
            presenter.setStartTime(SystemClock.elapsedRealtime())
        }
    }

    private fun ui(block: (LivenessBinding) -> Unit) {
        // Posting keeps every view change on the main thread, whatever thread the presenter calls
        // from.
        main.post { screen.binding?.let(block) }
    }

    /**
     * The wrapped context is preferred when set. With neither context the text is null.
     */
    private fun text(message: Int) = (screen.wrappedContext ?: screen.getContext())?.getString(message)

    /** Only the first result ends the screen. */
    override fun onResult(code: Int, media: List<MediaItem>?, error: String?) {
        main.post {
            // The flag is checked and set on the main thread, so two results posted back to back
            // still end the screen once.
            if (!finished) {
                finished = true
                screen.finishWithResult(code, error, media?.toTypedArray())
            }
        }
    }

    override fun setProcessing(processing: Boolean) = ui { binding ->
        screen.setBusy(processing)
        binding.processing.isVisible = processing
        val frame = screen.config.faceFrameCustomization
        // The stroke colour marks processing. The width is the configured value in dp times
        // density, so 2 dp at density 3 gives 6 px.
        val color = if (processing) frame.strokeFaceInFrameColor else frame.strokeDefaultColor
        val density = binding.root.resources.displayMetrics.density
        (binding.faceFrame.background as? GradientDrawable)?.setStroke((frame.strokeWidth * density).toInt(), color.resolve(binding.root.context))
    }

    override fun showHint(message: Int, animation: AnimatedIconBase?) = ui { binding ->
        binding.centerHint.text = text(message)
        // The text always updates, but the icon is left alone when it is already shown or hint
        // animations are turned off.
        if (animation == screen.getShownIcon() || screen.config.hintAnimation.hideAnimation) return@ui
        screen.getAnimator()?.cancel()
        screen.setShownIcon(animation)
        binding.hintIcon.isVisible = animation is AnimatedIconBase.AnimatedIcon
        if (animation is AnimatedIconBase.AnimatedIcon) {
            binding.hintIcon.setImageBitmap(BitmapFactory.decodeStream(binding.root.resources.openRawResource(animation.animationRes)))
            // The icon moves a little in the direction it shows.
            val distance = 16 * binding.root.resources.displayMetrics.density
            // Offsets are reset first, so each animation starts from rest rather than from where
            // the last one stopped.
            binding.hintIcon.translationX = 0f
            binding.hintIcon.translationY = 0f
            // Over 600 ms the icon slides 16 dp, which is 32 px at density 2.0.
            val animator = binding.hintIcon.animate().setDuration(600)
            when (animation.iconOrientation) {
                Orientation.TOP -> animator.translationY(-distance)
                Orientation.BOTTOM -> animator.translationY(distance)
                Orientation.LEFT -> animator.translationX(-distance)
                Orientation.RIGHT -> animator.translationX(distance)
            }
            screen.setAnimator(animator)
            animator.start()
        }
    }

    override fun showMessage(message: Int) = ui { binding -> binding.centerHint.text = text(message) }

    override fun updateIndicator(progress: Float) = setProgress(progress)

    /**
     * Progress is a fraction of the bar's max: 0.5 with max 100 sets 50, truncated toward zero.
     */
    override fun setProgress(progress: Float) = ui { binding -> binding.progress.progress = (progress * binding.progress.max).toInt() }

    override fun onScanStarted() = ui { binding -> binding.progress.isVisible = true }

    override fun onScanFailed() = ui { binding -> binding.progress.progress = 0 }

    /** A timed-out action is tried again. */
    override fun onRetry() {
        ui { binding -> binding.centerHint.text = text(Strings.retry) }
        // The restart is called right away, while the hint change waits in the main thread's
        // queue.
        provider.restartAction()
    }
}
