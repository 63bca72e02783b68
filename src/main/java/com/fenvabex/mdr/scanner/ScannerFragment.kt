/*
 * Runs a camera-driven scan of passports, two-sided ID cards and visas, and reports captures,
 * feedback and the final result through DocumentReaderSDK. CameraX binds a preview and an image
 * analysis use case. Each analysed frame goes through DocumentProcessor, whose classification
 * reaches onFrameAnalyzed; that method uses the document type and scanState to capture the frame,
 * reject it or wait for the other side. Frames are ignored while analysisBusy is set, which holds
 * from creation until restartScan clears it, and again after each capture. A capture encodes the
 * bitmap to a string, unbinds the camera and calls finishScan; finishScan sends COMPLETE at once,
 * or leaves it to the face-crop callback while a crop started by runFaceCrop is still running. A
 * timer reports TIMEOUT after the configured seconds, and a fragment recreated from saved state
 * reports TIMEOUT on resume instead of scanning.
 */
package com.fenvabex.mdr.scanner

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Size
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.fenvabex.mdr.DocumentReaderSDK
import com.fenvabex.mdr.MDROutput
import com.fenvabex.mdr.enums.DocumentType
import com.fenvabex.mdr.enums.FeedbackStatus
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import logging.Logger
import ml.Predictions
import processing.BitmapEncoder
import processing.CameraConfig
import processing.DocumentProcessor
import processing.FaceCropper
import processing.MaskDrawable
import res.Colors
import res.Id
import res.Layout
import res.Strings

/**
 * A Fragment that hosts the document scanning UI.
 *
 * It runs the camera preview and the image analysis for document detection
 * and reports captures, feedback and results to [DocumentReaderSDK].
 */
class ScannerFragment : Fragment() {
    // UI Elements
    lateinit var cameraPreview: PreviewView
    /**
     * Its measured width and height define previewMaskRect, which schedulePreviewMask reads once
     * layout has run.
     */
    lateinit var frameBorder: CardView
    lateinit var hintImage: ImageView
    /**
     * Built in startHintAnimation while the views are bound, and started only when showHintImage
     * shows the hint.
     */
    lateinit var alphaAnimation: Animation
    /**
     * Receives the drawable from dispatchFrame's last callback, set on the UI thread;
     * getOverlayView also returns it.
     */
    lateinit var overlay: FrameLayout
    lateinit var maskFrame: ImageView
    /**
     * Resized by updateContentLayout and tinted by updateBackgroundColor; its background must be a
     * GradientDrawable, or the cast in updateBackgroundColor fails.
     */
    lateinit var contentFrame: FrameLayout


    // CameraX
    lateinit var cameraProvider: ProcessCameraProvider
    /**
     * Written as true in onSaveInstanceState, so any recreation from a saved Bundle reads it back
     * as a reload.
     */
    private val instanceReloadKey = "instance_reload"
    /**
     * Runs the FrameAnalyzer off the main thread; onDestroy shuts it down, after which it accepts
     * no new tasks.
     */
    private val analysisExecutor = Executors.newFixedThreadPool(4)
    private val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    private var camera: Camera? = null
    /**
     * Holds a color resource id, not an ARGB value; updateBackgroundColor resolves it and skips
     * repeats of the same id.
     */
    private var currentColor: Int = Colors.feedbackDefault
    /**
     * Starts true, so frames are dropped until restartScan clears it; every capture branch and
     * captureDocumentImage set it again.
     */
    private var analysisBusy = true
    /**
     * Together with analysisIntervalMs this throttles analysis: a frame is processed only if more
     * than 10 ms have passed since the last processed one, e.g. frames 6 ms and 12 ms after it are
     * skipped and processed respectively.
     */
    private var lastAnalysisTime = System.currentTimeMillis()
    private val analysisIntervalMs: Int = 10

    // State & Logic
    lateinit var documentType: DocumentType
    private var timeoutTimer: Timer? = null
    /**
     * -1 means the front, or only, side is expected; 1 means an ID card's front was captured, or
     * skipped in MRZ-only mode by onCreate, so only the back is accepted. getCaptureMode maps it
     * to 1 or 2.
     */
    private var scanState = -1
    /**
     * Mask rectangle in frameBorder coordinates, set after layout by schedulePreviewMask and read
     * by dispatchFrame for every frame.
     */
    private lateinit var previewMaskRect: RectF
    /**
     * Last message forwarded by showFeedback; an identical message that follows it is not sent
     * again.
     */
    var lastFeedback: String = ""
    /**
     * Read from the saved Bundle in both onCreate and onViewCreated; when true, onCreate skips
     * setup and onResume reports TIMEOUT instead of requesting the camera.
     */
    private var restoredFromState = false
    private var backImage: String? = null
    private var frontImage: String? = null
    /**
     * Used only to compare the two ID card sides in isAreDocumentInconsistent.
     */
    private var frontPredictions: Predictions? = null
    private var backPredictions: Predictions? = null
    /**
     * Set by runFaceCrop before cropping and cleared by faceCropListener; while true, finishScan
     * defers the COMPLETE report.
     */
    private var faceCropInProgress = false
    private var faceImage: String? = null
    /**
     * Set only when finishScan had to defer; faceCropListener then sends the result using the
     * frontImage and backImage fields.
     */
    private var notifyPending = false
    private lateinit var documentProcessor: DocumentProcessor
    /**
     * Built by applyLocale from DocumentReaderSDK.locale in onResume; every status message goes
     * through getLocalizedString and so depends on that call having run.
     */
    private lateinit var localizedResources: Resources

    // ====================================================================================
    // ACTIVITY LIFECYCLE METHODS
    // ====================================================================================
    private val faceCropListener = object : FaceCropper.Callback {
        // Sends COMPLETE only if finishScan already ran and deferred; otherwise it just records
        // the face for finishScan to include later. A null bitmap leaves faceImage unchanged, so
        // the result carries whatever it held before, null on a first scan.
        override fun onFaceCropped(bitmap: Bitmap?) {
            Logger.debug("faceCropListener-> face crop process completed.")
            // The face is stored before the crop counts as done, so finishScan never sends a
            // result without it.
            if (bitmap != null) faceImage = BitmapEncoder.encode(bitmap)
            faceCropInProgress = false
            if (notifyPending) {
                Logger.debug("faceCropListener-> notify client is pending, sending result to client.")
                val mdrOutput =
                    MDROutput(frontImage, backImage, faceImage)
                DocumentReaderSDK.notifyClient(
                    FeedbackStatus.COMPLETE,
                    mdrOutput,
                    "Success"
                )
            }
        }
    }

    /** @suppress */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        Logger.debug("invoked")
        return inflater.inflate(Layout.scanner, container, false)
    }

    /** @suppress */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.debug("invoked")
        if (savedInstanceState != null)
            restoredFromState = savedInstanceState.getBoolean(
                instanceReloadKey, false
            )

        // Views are bound first because the layout, mask and padding steps that follow all use the
        // bound fields.
        bindViews(view)
        onViewsReady()
        updateContentLayout()
        schedulePreviewMask()
        applyContentPadding()
    }

    /** @suppress */
    fun onViewsReady() {
        // Public hook with no work of its own; onViewCreated calls it once the views are bound.
        Logger.debug("invoked")
    }

    /** @suppress */
    override fun onResume() {
        super.onResume()
        Logger.debug("invoked")

        // Fail fast when no document type is configured
        if (DocumentReaderSDK.documentType == null) {
            Logger.debug("onResume-> documentType is null somehow: unknown scenario")
            DocumentReaderSDK.notifyClient(
                FeedbackStatus.ERROR,
                null,
                "Invalid document configuration."
            )
            // Returning here skips the permission request, so no camera or timer is started for a
            // missing configuration.
            return
        } else applyLocale(DocumentReaderSDK.locale)

        // Request camera permission on first time resume
        if (!restoredFromState)
            // Runs on every resume of a fresh fragment, so the grant callback, and with it
            // startCamera and startTimeout, can run more than once. The else branch covers a
            // recreated fragment, whose documentType and documentProcessor were never set in
            // onCreate, and ends the scan with TIMEOUT.
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        else
            DocumentReaderSDK.notifyClient(
                FeedbackStatus.TIMEOUT,
                null,
                "Timeout reached."
            )
    }

    /** @suppress */
    override fun onPause() {
        super.onPause()
        Logger.debug("invoked")
    }

    /** @suppress */
    override fun onDestroyView() {
        Logger.debug("invoked")
        super.onDestroyView()
    }

    /** @suppress */
    override fun onDestroy() {
        Logger.debug("invoked")
        // releaseCamera unbinds on the UI thread and only while an activity is still attached.
        releaseCamera()
        analysisExecutor.shutdown()
        super.onDestroy()
    }

    /** @suppress */
    override fun onStop() {
        Logger.debug("invoked")
        // The timer task also checks isVisible, but cancelling here drops the pending report
        // entirely.
        cancelTimeout()
        super.onStop()
    }

    /** @suppress */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.debug("invoked")

        if (savedInstanceState != null)
            restoredFromState = savedInstanceState.getBoolean(
                instanceReloadKey, false
            )

        // A recreated fragment stops here and leaves documentType, scanState and documentProcessor
        // unset; onResume then reports TIMEOUT without using them.
        if (restoredFromState) return

        // The !! throws if no document type is configured; onResume's null check only runs after
        // this.
        documentType = DocumentReaderSDK.documentType!!
        if (documentType == DocumentType.ID_CARD && DocumentReaderSDK.readMRZPageOnly)
            // In MRZ-only mode an ID card skips the front: scanState starts at 1, so only
            // back-side classes are accepted and getCaptureMode returns 2.
            scanState = 1
        // The !! throws if the SDK holds no model manager.
        documentProcessor = DocumentProcessor(DocumentReaderSDK.tfLiteModelManager!!)
    }

    /** @suppress */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Any save marks the next creation as a reload, whatever caused the save.
        outState.putBoolean(instanceReloadKey, true)
    }

    /**
     * Registered as a field initializer, which meets the ActivityResult rule that registration
     * must happen before the fragment is created.
     */
    private val requestCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                Logger.debug("Camera permission granted.")
                // Each grant rebinds the camera and restarts the timer; analysis still waits for
                // restartScan to clear analysisBusy.
                startCamera()
                startTimeout()
                // Report which side the scanner is waiting for
                DocumentReaderSDK.notifyScannerState(documentType, if (scanState == -1) 1 else 2)
            } else {
                Logger.debug("Camera permission denied.")
                // Denial ends the scan with ERROR; cancelTimeout does nothing when no timer
                // exists.
                cancelTimeout()
                DocumentReaderSDK.notifyClient(
                    FeedbackStatus.ERROR,
                    null,
                    "Camera permission denied."
                )
            }
        }


    // ====================================================================================
    // INITIALIZATION & VIEW SETUP
    // ====================================================================================
    private fun bindViews(view: View) {
        Logger.debug("invoked")
        cameraPreview = view.findViewById(Id.mdrCameraPreview)
        frameBorder = view.findViewById(Id.mdrCVFrame)
        hintImage = view.findViewById(Id.mdrIvHintImage)
        // Only builds the animation object; showHintImage starts it later.
        startHintAnimation()
        overlay = view.findViewById(Id.mdrVOverlay)
        maskFrame = view.findViewById(Id.mdrMaskFrame)
        contentFrame = view.findViewById(Id.flContent)
    }

    // ====================================================================================
    // CAMERA HANDLING
    // ====================================================================================
    private fun startCamera() {
        Logger.debug("invoked")
        // The provider future completes asynchronously; its listener runs on the main executor,
        // where the binding below happens.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            try {
                // Clearing earlier bindings lets a repeated permission grant bind the use cases
                // again without duplicates.
                cameraProvider.unbindAll()

                val preview = createPreview()
                val imageAnalysis = createImageAnalysis()

                val useCaseGroup = UseCaseGroup.Builder()
                    .addUseCase(preview)
                    .addUseCase(imageAnalysis)
                    .build()

                // Binding to this fragment's lifecycle lets CameraX open and close the camera with
                // it; releaseCamera unbinds earlier, right after a capture.
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, useCaseGroup)

            } catch (exc: Exception) {
                // A failure is only logged; no frames arrive, and the scan ends only through the
                // timeout if one is set.
                Logger.error("Use case binding failed", exc)
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun createPreview(): Preview {
        Logger.debug("invoked")
        // CameraConfig.targetResolution is read as width then height, and the analysis use case
        // requests the same size.
        return Preview.Builder().setTargetResolution(
            Size(CameraConfig.targetResolution[0], CameraConfig.targetResolution[1])
        ).build().also { it.setSurfaceProvider(cameraPreview.surfaceProvider) }
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun createImageAnalysis(): ImageAnalysis {
        Logger.debug("invoked")
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so the frame
        // analysed next is the newest one.
        val imageAnalysis = ImageAnalysis.Builder().setTargetResolution(
            Size(CameraConfig.targetResolution[0], CameraConfig.targetResolution[1])
        ).setBackpressureStrategy(
            ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
        ).setImageQueueDepth(2).build()

        // Each frame that is not processed is closed here so CameraX can deliver the next;
        // processed frames are closed in onFrameAnalyzed.
        val frameAnalyzer = FrameAnalyzer { imageProxy ->
            if (!analysisBusy && System.currentTimeMillis() - lastAnalysisTime > analysisIntervalMs) {
                lastAnalysisTime = System.currentTimeMillis()
                // Frames are processed only while an activity is attached.
                activity?.let {
                    documentProcessor.reset()
                    dispatchFrame(imageProxy)
                }
            } else imageProxy.close()
        }
        imageAnalysis.setAnalyzer(analysisExecutor, frameAnalyzer)
        return imageAnalysis
    }

    private fun dispatchFrame(imageProxy: ImageProxy) {
        // The preview view's current pixel size is read on the analysis thread and passed along
        // with previewMaskRect.
        val w = cameraPreview.width
        val h = cameraPreview.height

        // Status text and color go to the feedback helpers, a classification goes to
        // onFrameAnalyzed together with the same imageProxy, and an overlay drawable is set on the
        // UI thread.
        documentProcessor.process(
            imageProxy, w, h, previewMaskRect,
            { msg, color -> showStatusMessage(msg); updateBackgroundColor(color) },
            { bitmap, docClass, predictions ->
                onFrameAnalyzed(bitmap, docClass, imageProxy, predictions)
            },
        ) { drawableLine ->
            activity?.runOnUiThread { overlay.background = drawableLine }
        }
    }


    private fun onFrameAnalyzed(
        bitmap: Bitmap,
        className: String,
        imageProxy: ImageProxy,
        predictions: Predictions
    ) {
        // Every branch closes imageProxy. A capture branch sets analysisBusy first, so frames
        // already queued on the executor are dropped by the analyzer's check.
        Logger.debug("invoked")
        when (documentType) {
            DocumentType.PASSPORT -> {
                // Any other class shows passportExpected; the frame is dropped and analysis
                // continues.
                if (className == "Passport") {
                    analysisBusy = true
                    // The face crop starts before handleDocumentCapture, so faceCropInProgress is
                    // already set when finishScan checks it.
                    runFaceCrop(bitmap)
                    performHapticFeedback()
                    handleDocumentCapture(bitmap)
                    imageProxy.close()
                } else {
                    showStatusMessage(Strings.passportExpected)
                    updateBackgroundColor(Colors.feedbackError)
                    imageProxy.close()

                }
            }

            DocumentType.ID_CARD -> {
                when (className) {
                    "ARE-New_front", "ARE-Old_front" -> {
                        // Only the first front frame is taken; once scanState is 1, further front
                        // frames give frontSideAlreadyCaptured.
                        if (scanState == -1) {
                            showStatusMessage(Strings.frontSideCaptured)
                            runFaceCrop(bitmap)
                            updateBackgroundColor(Colors.feedbackSuccess)
                            performHapticFeedback()
                            DocumentReaderSDK.notifyCapture(
                                bitmap,
                                getCaptureMode()
                            )

                            // analysisBusy stays set after the front capture; restartScan must
                            // clear it before the back can be read.
                            analysisBusy = true
                            scanState = 1
                            frontImage = BitmapEncoder.encode(bitmap)
                            frontPredictions = predictions
                            hideHintImage()
                            // Notify that we are waiting for the next side
                            DocumentReaderSDK.notifyScannerState(documentType, 2)
                            imageProxy.close()
                        } else {
                            showStatusMessage(Strings.frontSideAlreadyCaptured)
                            updateBackgroundColor(Colors.feedbackError)
                            imageProxy.close()
                        }
                    }

                    "ARE-New_back", "ARE-Old_back" -> {
                        // A back side shown before the front (scanState -1) is rejected with
                        // frontSideRequired.
                        if (scanState == 1) {
                            // Stored before the check because isAreDocumentInconsistent reads it.
                            backPredictions = predictions
                            // The readMRZPageOnly test must stay first: in that mode no front side
                            // is captured, frontPredictions stays null, and the short-circuit
                            // keeps isAreDocumentInconsistent from dereferencing it.
                            if (!DocumentReaderSDK.readMRZPageOnly && isAreDocumentInconsistent()) {
                                // On a mismatch analysis stays active, so the user can present the
                                // matching back.
                                showStatusMessage(Strings.documentSidesMismatch)
                                updateBackgroundColor(Colors.feedbackError)
                                imageProxy.close()
                            } else {
                                analysisBusy = true
                                performHapticFeedback()
                                // Sets backImage and sends both encoded sides through finishScan.
                                handleDocumentCapture(bitmap)
                                imageProxy.close()
                            }
                        } else {
                            showStatusMessage(Strings.frontSideRequired)
                            updateBackgroundColor(Colors.feedbackError)
                            imageProxy.close()
                        }
                    }

                    else -> {
                        showStatusMessage(Strings.unknownDocument)
                        updateBackgroundColor(Colors.feedbackError)
                        imageProxy.close()
                    }
                }
            }

            DocumentType.VISA -> {
                // The visa path captures inline because handleDocumentCapture has no VISA case.
                if (className == "Visa") {
                    analysisBusy = true
                    runFaceCrop(bitmap)
                    performHapticFeedback()
                    releaseCamera()
                    frontImage = BitmapEncoder.encode(bitmap)
                    DocumentReaderSDK.notifyCapture(
                        bitmap,
                        getCaptureMode()
                    )
                    finishScan(frontImage, null)
                    imageProxy.close()
                } else {
                    showStatusMessage(Strings.visaExpected)
                    updateBackgroundColor(Colors.feedbackError)
                    imageProxy.close()
                }
            }

            else -> {
                // Covers every other DocumentType value.
                showStatusMessage(Strings.unknownDocument)
                updateBackgroundColor(Colors.feedbackError)
                imageProxy.close()
            }
        }
    }

    // ====================================================================================
    // USER INTERACTION & UI FEEDBACK
    // ====================================================================================

    private fun handleDocumentCapture(bitmap: Bitmap) {
        // Passport and ID card both stop analysis, unbind the camera, encode the bitmap and report
        // it with getCaptureMode before finishing. A passport fills frontImage and an ID card
        // fills backImage; any other type does nothing here.
        if (documentType == DocumentType.PASSPORT) {
            analysisBusy = true
            releaseCamera()
            frontImage = BitmapEncoder.encode(bitmap)
            DocumentReaderSDK.notifyCapture(
                bitmap,
                getCaptureMode()
            )
            finishScan(frontImage, null)
        } else if (documentType == DocumentType.ID_CARD) {
            analysisBusy = true
            releaseCamera()
            backImage = BitmapEncoder.encode(bitmap)
            DocumentReaderSDK.notifyCapture(
                bitmap,
                getCaptureMode()
            )
            // In MRZ-only mode frontImage is still null here, since no front side was captured.
            finishScan(frontImage, backImage)
        }
    }

    private fun finishScan(frontImage: String?, backImage: String?) {
        cancelTimeout()
        hideHintImage()
        // Example: a passport capture calls runFaceCrop first, so unless the crop has already
        // called back, this branch is skipped and faceCropListener sends the result once the face
        // is ready.
        if (!faceCropInProgress) {
            val mdrOutput =
                MDROutput(frontImage, backImage, faceImage)
            DocumentReaderSDK.notifyClient(
                FeedbackStatus.COMPLETE,
                mdrOutput,
                "Success"
            )
        } else {
            Logger.debug("notifyUserDocumentScanStatus-> face crop process is not finished yet!")
            notifyPending = true
        }
    }

    private fun startTimeout() {
        Logger.debug("invoked (with timeout ${DocumentReaderSDK.timeoutInSec} secs)")
        // Zero disables the timeout.
        if (DocumentReaderSDK.timeoutInSec == 0L) return
        // A resume grants the permission again; the earlier timer must not fire as well.
        cancelTimeout()
        timeoutTimer = Timer()
        // The delay converts seconds to milliseconds, e.g. 30 s gives 30000 ms. The task runs on
        // the Timer's own thread and reports TIMEOUT only while the fragment is visible.
        timeoutTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (isVisible) DocumentReaderSDK.notifyClient(
                    FeedbackStatus.TIMEOUT,
                    null,
                    "Timeout reached."
                )
                else Logger.debug("timeout reached: but fragment is not visible")
            }
        }, DocumentReaderSDK.timeoutInSec * 1000)
    }

    private fun releaseCamera() {
        Logger.debug("invoked")
        // Unbinding is moved to the UI thread because the capture branches call this from the
        // analysis executor.
        activity?.runOnUiThread {
            // The provider is set only after startCamera's listener has run, so it is still unset
            // when, for example, permission was denied.
            if (::cameraProvider.isInitialized) cameraProvider.unbindAll()
        } ?: Logger.warn("$this not attached to an activity.")
    }

    private fun cancelTimeout() {
        Logger.debug("invoked")
        // Cancelling a Timer also discards its scheduled task; a null timer means none was
        // started.
        timeoutTimer?.cancel()
    }

    private fun updateContentLayout() {
        Logger.debug("invoked")
        val activity = requireActivity()
        val screenWidth = getScreenWidth(activity)
        // Example: a 1080 px wide window gives a 1026 × 718 px content frame (1026 × 0.7 = 718.2,
        // truncated), centred.
        val maskWidth = (screenWidth * .95).toInt()
        val maskHeight = (maskWidth * .7).toInt()

        val params = FrameLayout.LayoutParams(maskWidth, maskHeight)
        params.gravity = Gravity.CENTER
        contentFrame.layoutParams = params
    }

    private fun getScreenWidth(activity: Activity): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.windowManager.currentWindowMetrics.let { metrics ->
                val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars()
                )
                metrics.bounds.width() - insets.left - insets.right
            }
        } else {
            val metrics = DisplayMetrics()

            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.apply { getMetrics(metrics) }
            metrics.widthPixels
        }

    private fun schedulePreviewMask() {
        Logger.debug("invoked")
        // Posted so it runs after layout, when frameBorder has its measured size; before that its
        // width and height are zero.
        cameraPreview.post {
            val frameWidth = frameBorder.width.toFloat()
            val frameHeight = frameBorder.height.toFloat()
            // Inset the mask by 4% horizontally and 5% vertically
            val insetX = (frameWidth * 0.04).toFloat()
            val insetY = (frameHeight * 0.05).toFloat()
            // Example: a 1000 × 700 frame gives insets of 40 and 35 and a rect from (40, 35) to
            // (960, 665).
            previewMaskRect = RectF(insetX, insetY, frameWidth - insetX, frameHeight - insetY)
            val maskDrawable = MaskDrawable(
                previewMaskRect,
                frameWidth.toInt(),
                frameHeight.toInt(),
                Color.BLACK
            )
            // An alpha of 155 out of 255 makes the black mask partly transparent.
            maskDrawable.alpha = 155
            maskFrame.background = maskDrawable
        }
    }

    private fun showFeedback(msg: String) {
        // Messages that arrive after the fragment is detached are dropped.
        if (isAdded) {
            if (msg != lastFeedback) {
                lastFeedback = msg
                DocumentReaderSDK.notifyScannerFeedback(msg)
            }
        }
    }

    private fun startHintAnimation() {
        Logger.debug("invoked")
        alphaAnimation = AlphaAnimation(0f, 1f).apply {
            duration = DocumentReaderSDK.hintAnimationDuration
            // With REVERSE mode and repeats, the hint fades in and out after a 1000 ms start
            // offset.
            repeatCount = 1000
            startOffset = 1000
            repeatMode = Animation.REVERSE
        }
    }

    /** Returns the overlay container shown above the camera preview. */
    fun getOverlayView(): ViewGroup = overlay

    private fun updateBackgroundColor(color: Int) {
        // The color id is compared before posting, so repeating the same feedback color on every
        // frame causes no redraw.
        if (isAdded && isVisible) if (currentColor != color) {
            currentColor = color
            contentFrame.post {
                // Attachment is checked again because the posted block runs later, possibly after
                // the fragment is detached.
                if (context != null && isAdded && isVisible) {
                    (contentFrame.background as GradientDrawable).setColor(
                        ContextCompat.getColor(requireContext(), color)
                    )
                } else Logger.warn("$this not attached to a context.")
            }
        }
    }

    private fun showHintImage() {
        Logger.debug("invoked")
        val images = DocumentReaderSDK.hintImage ?: return
        hintImage.visibility = View.VISIBLE
        hintImage.startAnimation(alphaAnimation)
        // The first hint image is used for capture mode 1 and the second for mode 2, an ID card's
        // back.
        val image = if (getCaptureMode() == 1) images[0] else images[1]
        hintImage.setImageBitmap(image)
    }

    private fun applyContentPadding() {
        val padding = DocumentReaderSDK.strokeWidth
        contentFrame.setPadding(padding, padding, padding, padding)
        // currentColor starts as Colors.feedbackDefault, so without this reset the first tint
        // would be skipped as unchanged.
        currentColor = -1
        updateBackgroundColor(Colors.feedbackDefault)
    }


    // ====================================================================================
    // UTILITY METHODS
    // ====================================================================================
    private fun applyLocale(locale: Locale) {
        Logger.debug("invoked")
        // Only a localized Resources object is kept; the fragment's own context and configuration
        // stay as they are.
        val config = requireContext().resources.configuration
        val newConfigurationContext = Configuration(config).apply {
            setLocale(locale)
        }
        val localizedContext = requireContext().createConfigurationContext(newConfigurationContext)
        localizedResources = localizedContext.resources
    }

    fun restartScan() {
        Logger.debug("invoked")
        showHintImage()
        // After an ID front capture outside MRZ-only mode, the user is prompted for the back and
        // analysis restarts after 200 ms; in every other case it restarts at once.
        if (scanState == 1 && !DocumentReaderSDK.readMRZPageOnly) {
            showStatusMessage(Strings.scanPrompt)
            updateBackgroundColor(Colors.feedbackDefault)
            // Allow for a brief cooldown without processing frames
            Handler(Looper.getMainLooper()).postDelayed({
                analysisBusy = false
            }, 200)
        } else {
            analysisBusy = false
        }
    }

    // ====================================================================================
    // UI HELPER METHODS
    // ====================================================================================
    private fun showStatusMessage(resId: Int) {
        activity?.runOnUiThread {
            // Posting to the UI thread means every showFeedback call, and its lastFeedback check,
            // runs on that one thread.
            showFeedback(getLocalizedString(resId))
        }
    }

    private fun getLocalizedString(resId: Int): String {
        // Depends on localizedResources, which applyLocale sets in onResume.
        return localizedResources.getString(resId)
    }

    private fun performHapticFeedback() {
        cameraPreview.performHapticFeedback(
            HapticFeedbackConstants.VIRTUAL_KEY,
            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
        )
    }

    private fun getCaptureMode(): Int {
        // Example: an ID card with scanState 1 gives 2; a passport, a visa or an ID front gives 1.
        return if (documentType == DocumentType.ID_CARD && scanState != -1) 2 else 1
    }

    fun captureDocumentImage() {
        Logger.debug("invoked")
        // Works only while analysis is active; it then stops analysis and does not restart it.
        if (!analysisBusy) {
            analysisBusy = true
            requireActivity().runOnUiThread {
                // PreviewView.bitmap is read on the UI thread and is null until the preview shows
                // a frame.
                cameraPreview.bitmap?.let { bitmap ->
                    showStatusMessage(Strings.scanPrompt)
                    DocumentReaderSDK.notifyCapture(bitmap, getCaptureMode())
                } ?: Logger.debug("captureDocumentImage-> bitmap from camera preview is null.")
            }
        } else
            Logger.debug("captureDocumentImage-> invoke DocumentReaderSDK.go() before capturing document.")
    }

    private fun runFaceCrop(bitmap: Bitmap) {
        Logger.debug("runFaceCrop-> face crop started.")
        // Set before the crop starts so that a finishScan in the same capture sees it; the
        // callback may arrive before or after finishScan.
        faceCropInProgress = true
        FaceCropper().crop(bitmap, faceCropListener)
    }

    private fun hideHintImage() {
        Logger.debug("invoked")
        // Posting lets this be called from the analysis thread while the view itself changes on
        // the UI thread.
        hintImage.post {
            if (hintImage.visibility == View.VISIBLE) {
                hintImage.clearAnimation()
                hintImage.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Each side is reduced to a generation: only the exact ARE-New labels count as new, and any
     * other label counts as old. Example: a front of ARE-New_front and a back of ARE-Old_back
     * compare ARE-New with ARE-Old, giving true. Both predictions must be set.
     */
    private fun isAreDocumentInconsistent() = (if (frontPredictions!!.label == "ARE-New_front") {
        "ARE-New"
    } else {
        "ARE-Old"
    }) != (if (backPredictions!!.label == "ARE-New_back") {
        "ARE-New"
    } else {
        "ARE-Old"
    })
}
