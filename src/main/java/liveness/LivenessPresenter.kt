/*
 * Runs a camera-based liveness check through a list of actions, one step at a time. The order of
 * calls is fixed: initialize picks a camera and sizes, starts the background thread and advances
 * to the first action; openCamera then builds a capture session that feeds a preview surface and a
 * frame recorder. Throttled frames go to the current ActionSession, and handleAnalysisResult turns
 * its results into view updates, recording starts and stops, retries and step changes. Recorded
 * media build up in recordedFiles and are handed to the view once every action is done and any
 * online license activation has finished.
 */
package liveness

import analysis.AnalysisRequest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.FileObserver
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.WindowManager
import androidx.lifecycle.LifecycleCoroutineScope
import camera.CameraSizeUtil
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.logging.JournalEntry
import com.calnevia.live.podium.entity.AnalysisResult
import app.customization.LiveSettings
import core.Cancellable
import core.ErrorListener
import emulator.EmulatorChecker
import emulator.EmulatorCheckerDefault
import ext.checksum
import ext.gson
import ext.hasEnoughStorage
import ext.normalized
import info.AppInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.ImageFrame
import media.OrientationHelper
import media.Recorder
import media.MediaItem
import media.MediaKind
import res.Strings
import app.util.DeviceInfo
import app.util.FileHelper
import app.util.Prefs
import di.AppHolder
import license.LicenseManager
import license.errors.AnalysisException
import logging.JournalLogger
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.atan

/**
 * Video goes either through a frame Recorder that encodes frames itself (the "image reader" mode)
 * or through a MediaRecorder fed from a persistent codec surface. usesImageReader picks the mode
 * and is re-read on every call, so both lazies and all recording code follow the same flag.
 */
@Suppress("NestedBlockDepth", "LargeClass", "TooManyFunctions", "MagicNumber")
internal class LivenessPresenter(
    private val view: LivenessView,
    private val emulatorChecker: EmulatorChecker = EmulatorCheckerDefault(),
    private val settings: LiveSettings = LicenseManager.settings,
) :
    ErrorListener,
    PreviewProvider {
    /**
     * Set by checkCamera. openCamera dereferences it with !!, so initialize must run before
     * openCamera.
     */
    private var cameraId: String? = null
    private var backgroundThread: HandlerThread? = null
    /**
     * Camera callbacks, capture requests and sessions run on this handler. It is null before
     * startBackgroundThread and after stopBackgroundThread.
     */
    private var backgroundHandler: Handler? = null
    private var cameraDevice: CameraDevice? = null
    /**
     * Target AE frame range for capture requests; null when the camera reports no range at or
     * below VIDEO_FPS, and then no range is set on the request.
     */
    private var fpsRange: Range<Int>? = null
    /**
     * Left unset when the sensor orientation matches no OrientationHelper value. checkCamera then
     * sends result 10, but recording and frame conversion still read this field.
     */
    private lateinit var orientation: OrientationHelper.Orientation
    private var mediaRecorder: MediaRecorder? = null
    private var recordingSession: Recorder.RecordingSession? = null
    private lateinit var cameraManager: CameraManager
    /**
     * Pending online license activation. It is awaited only in checkLicenseAndFinish and is null
     * when the license has no online part.
     */
    private var licenseCheck: Deferred<Result<Unit>>? = null
    private var actionSession: ActionSession? = null
    private var captureSession: CameraCaptureSession? = null
    private lateinit var previewSurface: Surface
    private lateinit var videoSize: Size
    /**
     * Chosen in checkCamera from the SurfaceTexture output sizes; createSurfaces applies it as the
     * texture's buffer size.
     */
    override var previewSize: Size? = null
    private var fileObserver: FileObserver? = null
    private var videoFile: File? = null
    private var cancellable: Cancellable? = null
    /**
     * Timeouts of the current action. It is reset to 0 whenever setSessionActive starts a new
     * action.
     */
    private var attemptCount: Int = 0
    /**
     * Timeouts summed over all actions. Nothing in this class resets it.
     */
    private var failCount: Int = 0

    /**
     * Read from other threads, so it is volatile. It blocks openCamera and stops results from
     * reaching the view.
     */
    @Volatile
    override var released: Boolean = false

    private var resultsJob: Job? = null
    /**
     * Elapsed-realtime time of the last frame accepted by onFrame. Starting at 0 lets the first
     * frame through.
     */
    private var lastFrameTime: Long = 0L
    /**
     * Stays 0 until setStartTime; while it is 0, handleAnalysisResult drops every result.
     */
    private var startTime: Long = 0L

    private var actions: List<PureLiveAction> = emptyList()
    /**
     * Starts at -1 so the first advanceStep moves to index 0. Indexes past the end make
     * getCurrentAction return null, which ends the check.
     */
    private var stepIndex: Int = -1
    /**
     * Media kept for successful actions, in step order. It is passed to the view with result -1.
     */
    private val recordedFiles = mutableListOf<MediaItem>()

    /**
     * View-facing work: collecting session results and logging. It is cancelled in onDestroy.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    private val supervisorJob = SupervisorJob()
    /**
     * Background work that must not die with a single failed child: the emulator check and the
     * final license wait.
     */
    private val scope = CoroutineScope(Dispatchers.IO + supervisorJob)
    /**
     * Persistent encoder input surface for MediaRecorder mode. It throws in image reader mode so
     * it is never made there. Preparing a throwaway recorder on it, with output sent to /dev/null
     * so no file is written, sets the surface up as encoder input before the capture session is
     * built. It is then reused by every later recorder.
     */
    private val surfaceLazy: Lazy<Surface> = lazy {
        if (usesImageReader()) throw IllegalStateException()
        val surface = MediaCodec.createPersistentInputSurface()
        createMediaRecorderFor(surface, "/dev/null").apply {
            prepare()
            release()
        }
        surface
    }
    /**
     * Created once, with the size read at first access, and kept for the presenter's lifetime.
     * Image reader mode uses the video size; otherwise it uses the session frame size or the
     * 320x240 fallback.
     */
    private val recorderLazy: Lazy<Recorder> = lazy {
        val size = if (usesImageReader()) videoSize else resolvePreviewSize()
        Recorder(size.width, size.height, settings.imageFormat, frameListener)
    }
    /**
     * Minimum gap between frames passed to analysis. Only a gap strictly above 33 ms counts, so
     * frames about 30 fps apart all pass.
     */
    private val frameIntervalMs = 33

    private val orientationHelper = OrientationHelper()
    /**
     * Guards start and stop so each runs at most once per recording, whichever thread calls them.
     */
    private val recordingFlag = AtomicBoolean(false)
    /**
     * LicenseManager holds this only through a WeakReference set in initialize, so this field
     * keeps it alive. Calling cancel sends result 7 to the view.
     */
    private val cancelCallback = object : Cancellable {
        override fun cancel() {
            view.onResult(7)
        }
    }
    private val frameListener: (ImageFrame) -> Unit = { image -> onFrame(image) }

    private fun getCurrentAction(): PureLiveAction? = actions.getOrNull(stepIndex)

    /**
     * Gives a lazy's value only if it already exists, so cleanup never creates a surface or
     * recorder just to release it.
     */
    private fun <T> Lazy<T>.getValueOrNull() = if (isInitialized()) value else null

    /**
     * Logs a restart with reason "timeout" for the current action. It then restarts the existing
     * ActionSession in place rather than building a new one.
     */
    override fun restartAction() {
        val actionNames = actions.map { it.name }
        val currentAction = getCurrentAction()
        JournalLogger.logEvent(JournalEntry.Type.ACTION_RESTART, JournalEntry.Payload(
            actionNames,
            currentAction?.name,
            buildStatsEntry(),
            reason = "timeout",
        ))
        setSessionActive(true)
    }

    /**
     * Reports attempts left, not attempts used. For example, with maxActionAttempts 3 and
     * attemptCount 1, attemptCount is logged as 2. Every field is null when settings.attempts is
     * null.
     */
    private fun buildStatsEntry() = JournalEntry.Payload.Attempts(
        attemptCount = settings.attempts?.maxActionAttempts?.minus(attemptCount),
        maxAttempts = settings.attempts?.maxActionAttempts,
        passTotal = settings.attempts?.maxTotalAttempts?.minus(failCount),
        maxPassTotal = settings.attempts?.maxTotalAttempts,
    )

    @SuppressLint("MissingPermission")
    override fun openCamera(previewSurfaceTexture: SurfaceTexture) {
        // Once released, the camera is never reopened.
        if (released) return
        val cameraCallback = object : CameraDevice.StateCallback() {
            // Any exception thrown while closing is passed to onError.
            override fun onDisconnected(camera: CameraDevice) = runOrError {
                JournalLogger.log(LOG_TAG, "Camera $cameraId has been disconnected")
                camera.close()
                cameraDevice = null
            }

            override fun onError(device: CameraDevice, error: Int) {
                // Saved in Prefs, so this and every later session use image reader mode after a
                // fatal device error.
                if (error == CameraDevice.StateCallback.ERROR_CAMERA_DEVICE) {
                    Prefs.putBoolean(KEY_FATAL_DEVICE, true)
                }
                val errorMsg = when (error) {
                    CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
                    CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
                    CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
                    CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
                    CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
                    else -> "Unknown"
                }
                val msg = "Camera $cameraId error: ($error) $errorMsg"
                JournalLogger.log(LOG_TAG, msg)
                // The message gives the raw error number and its label to the view.
                view.onResult(5, null, msg)
            }

            // The session is built with the preview, the frame recorder and, in MediaRecorder
            // mode, the encoder surface. A capture session can only target surfaces it was built
            // with.
            override fun onOpened(camera: CameraDevice) {
                val sessionCallback = object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        // Preview and frame recorder only; the encoder surface is added to
                        // requests once recording starts.
                        startRepeatingRequest(session, false)
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        view.onResult(5)
                    }
                }
                this@LivenessPresenter.cameraDevice = camera
                runOrError {
                    camera.createCaptureSession(
                        createSurfaces(previewSurfaceTexture),
                        sessionCallback,
                        backgroundHandler,
                    )
                }
            }
        }
        // All callbacks arrive on backgroundHandler, so initialize must have started the
        // background thread first.
        cameraManager.openCamera(cameraId!!, cameraCallback, backgroundHandler)
    }

    /**
     * True when settings ask for recording or after a camera device error has been saved to Prefs.
     */
    private fun usesImageReader() = settings.recording || Prefs.getBoolean(KEY_FATAL_DEVICE)

    /**
     * Errors here are only logged, never sent to the view, so shutdown goes on even when the
     * device is already gone.
     */
    override fun stopCamera() {
        try {
            captureSession?.abortCaptures()
            cameraDevice?.close()
            cameraDevice = null
            stopBackgroundThread()
        } catch (e: Exception) {
            JournalLogger.log(LOG_TAG, "exception in onStop: ${e.message}")
        }
    }

    /**
     * The order matters: checkCamera needs cameraManager and sets cameraId, the sizes and
     * orientation that later code reads. advanceStep must come last because it builds the first
     * ActionSession. If storage is short, the method returns early with result 23, and no step
     * starts.
     */
    override fun initialize(
        context: Context,
        actions: List<PureLiveAction>,
        lifecycleCoroutineScope: LifecycleCoroutineScope,
    ) {
        // firstInitialize starts true, so the first initialize in a process skips starting a journal
        // session and clears the flag. Later calls each start a new session id.
        if (firstInitialize) {
            firstInitialize = false
        } else {
            val sessionId = UUID.randomUUID().toString()
            JournalLogger.startSession(sessionId)
            JournalLogger.setSessionId(sessionId)
        }
        this.actions = actions
        LicenseManager.cancelReference = WeakReference(cancelCallback)
        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        startBackgroundThread()
        checkCamera(context)

        // Storage is checked only for online licenses. Activation then runs in the background
        // while the actions go on.
        if (LicenseManager.license().hasOnlineLicense) {
            if (!context.hasEnoughStorage()) {
                view.onResult(23)
                return
            }
            licenseCheck = LicenseManager.license().activateOnlineLicenseAsync()
        }
        advanceStep()
    }

    /**
     * Any failure goes to onError, and the list built so far is returned. If the failure came
     * early, that list can be empty or partial.
     */
    private fun createSurfaces(texture: SurfaceTexture): List<Surface> {
        JournalLogger.log(LOG_TAG, "initAndCollectSurfaces")
        return mutableListOf<Surface>().also { surfaces ->
            runOrError {
                // The texture uses the chosen preview size; without it, the camera would use the
                // texture's default size.
                previewSize?.let { texture.setDefaultBufferSize(it.width, it.height) }
                val surface = Surface(texture)
                previewSurface = surface
                surfaces.add(surface)
                // Accessing recorderLazy here is usually what creates the frame Recorder.
                surfaces.add(recorderLazy.value.surface)
                if (!usesImageReader()) {
                    surfaces.add(surfaceLazy.value)
                }
            }
        }
    }

    private fun logActionStart() {
        val actionNames = actions.map { it.name }
        val currentAction = getCurrentAction()
        JournalLogger.logEvent(JournalEntry.Type.ACTION_START, JournalEntry.Payload(
            actionNames,
            currentAction?.name,
            buildStatsEntry(),
        ))
    }

    private fun logRecordFinish(reason: String?) {
        val actionNames = actions.map { it.name }
        val currentAction = getCurrentAction()
        JournalLogger.logEvent(JournalEntry.Type.ACTION_RECORD_FINISH, JournalEntry.Payload(
            actionNames,
            currentAction?.name,
            buildStatsEntry(),
            reason = reason,
        ))
    }

    private fun logRecordStart() {
        val actionNames = actions.map { it.name }
        val currentAction = getCurrentAction()
        JournalLogger.logEvent(JournalEntry.Type.ACTION_RECORD_START, JournalEntry.Payload(
            actionNames,
            currentAction?.name,
            buildStatsEntry(),
        ))
    }

    /** The action and its stats are read when called, before the next step replaces them. */
    private fun logRecordSaved(
        file: File,
        currentAction: PureLiveAction? = getCurrentAction(),
        stats: JournalEntry.Payload.Attempts = buildStatsEntry(),
    ): Job = coroutineScope.launch(Dispatchers.IO) {
        // Any failure while reading the file leaves both hash and video info null. The saved event
        // is still logged.
        // The retriever and the extractor are released whatever reading the file throws.
        val mmr = MediaMetadataRetriever()
        // Both are released after the runCatching block, whatever happened inside it.
        val extractor = MediaExtractor()
        val (hash, videoInfoEntry) = runCatching<Pair<String?, JournalEntry.Payload.VideoInfo?>> {
            val hash = file.checksum()
            mmr.setDataSource(file.absolutePath)

            // A missing duration gives 0. The frame count is only read on Android P and later and
            // is 0 below that.
            val durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
            val bitRateStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
            val frameCount =
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                            ?.toIntOrNull() ?: 0
                    }
                    else -> 0
                }
            val fileSize = file.length()

            extractor.setDataSource(file.absolutePath)
            // Track 0 is taken as the video track. A missing profile or level key throws, which
            // makes both hash and info null.
            val trackFormat = extractor.getTrackFormat(0)
            val profile = trackFormat.getInteger(MediaFormat.KEY_PROFILE)
            val level = trackFormat.getInteger(MediaFormat.KEY_LEVEL)

            hash to JournalEntry.Payload.VideoInfo(
                bitRate = bitRateStr,
                duration = durationMs,
                encoder = Recorder.encoderName(),
                frameCount = frameCount,
                profile = profile,
                level = level,
                size = fileSize,
            )
        }.getOrDefault(null to null)
        mmr.release()
        extractor.release()

        val actionNames = actions.map { it.name }
        JournalLogger.logEvent(JournalEntry.Type.ACTION_RECORD_SAVED, JournalEntry.Payload(
            actionNames,
            currentAction?.name,
            stats,
            video = videoInfoEntry?.let { gson().toJsonTree(it).asJsonObject },
            md5 = hash,
        ))
    }

    /**
     * Picks the first camera facing the configured direction, then derives orientation, video
     * size, preview size and frame range from its characteristics. It logs what it found and
     * starts the emulator check. If no camera matches, it sends result 9 (back camera) or 8 (front
     * camera) and returns before anything is set.
     */
    private fun checkCamera(context: Context) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        runOrError {
            JournalLogger.log(LOG_TAG, "check camera")
            val lensFacing = if (settings.useBackCamera) {
                CameraCharacteristics.LENS_FACING_BACK
            } else {
                CameraCharacteristics.LENS_FACING_FRONT
            }
            val cameraIdCharacteristics = cameraManager.cameraIdList
                .asSequence()
                .map { it to cameraManager.getCameraCharacteristics(it) }
                .firstOrNull { it.second.get(CameraCharacteristics.LENS_FACING) == lensFacing }
            if (cameraIdCharacteristics == null) {
                if (settings.useBackCamera) {
                    view.onResult(9)
                } else {
                    view.onResult(8)
                }
                // This is a non-local return from checkCamera, which runOrError allows because it
                // is inline.
                return
            }
            cameraId = cameraIdCharacteristics.first
            val characteristics = cameraIdCharacteristics.second
            val cameraOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val matchedOrientation = OrientationHelper.Orientation.values().firstOrNull { it.degrees == cameraOrientation }
            if (matchedOrientation != null) {
                orientation = matchedOrientation
            }

            val displayRotation = wm.defaultDisplay.rotation
            // When the sensor is turned relative to the display, width and height swap in
            // everything derived below.
            val swappedDimensions = CameraSizeUtil.areDimensionsSwapped(cameraOrientation, displayRotation)
            // sensor size as (width, height) in the display's orientation
            val sensorPhysicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.let {
                if (swappedDimensions) it.height to it.width else it.width to it.height
            }
            val focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.toList()
                ?: emptyList()
            // horizontal and vertical field of view in degrees for each focal length
            val fieldsOfView = sensorPhysicalSize?.let { (sensorWidth, sensorHeight) ->
                focalLengths.map { focalLength ->
                    val doubledFocal = focalLength * 2
                    // Field of view is 2·atan(sensor / (2·focal)) in degrees. For example, width
                    // 4.8 mm and focal 4 mm give atan(0.6) ≈ 0.540 rad, doubled ≈ 1.081 rad ≈
                    // 61.9°.
                    val horizontal = (atan(sensorWidth / doubledFocal) * 2 * 180 / Math.PI).toFloat()
                    val vertical = (2 * atan(sensorHeight / doubledFocal) * 180 / Math.PI).toFloat()
                    horizontal to vertical
                }
            }

            // Preview targets are measured in sensor orientation. For example, a 1080x2340 display
            // with swapped dimensions asks for about 2340x1080.
            val previewWidth = if (!swappedDimensions) {
                context.resources.displayMetrics.widthPixels
            } else {
                context.resources.displayMetrics.heightPixels
            }
            val previewHeight = if (!swappedDimensions) {
                context.resources.displayMetrics.heightPixels
            } else {
                context.resources.displayMetrics.widthPixels
            }
            val displaySize = Size(
                context.resources.displayMetrics.widthPixels,
                context.resources.displayMetrics.heightPixels,
            )

            val configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            // Sizes supported for the chosen recording mode, falling back to YUV_420_888 sizes
            // when that list is null or empty.
            val sizes = configurationMap
                .getOutputSizes(if (usesImageReader()) ImageReader::class.java else MediaRecorder::class.java)
                ?.takeIf { it.isNotEmpty() }
                ?: configurationMap.getOutputSizes(ImageFormat.YUV_420_888)

            videoSize = CameraSizeUtil.chooseVideoSize(sizes, settings.resolution)

            val previewSizes = configurationMap.getOutputSizes(SurfaceTexture::class.java)!!
            // Both sizes are needed before any surface or recorder is created.
            previewSize = CameraSizeUtil.choosePreviewSize(previewSizes, previewWidth, previewHeight)

            // highest frame rate the recorder can take
            fpsRange = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?.asSequence()
                ?.filter { it.upper <= VIDEO_FPS }
                ?.groupBy { it.upper }
                ?.asSequence()
                ?.sortedByDescending { it.key }
                ?.map { it.value }
                ?.flatten()
                ?.firstOrNull()

            val camerasInfo = sizes.map { "${it.width}x${it.height}" }
            JournalLogger.logEvent(JournalEntry.Type.CAMERA_RESOLUTIONS, JournalEntry.Payload(
                cameraResolution = camerasInfo,
            ))

            JournalLogger.log(LOG_TAG, "  displaySize - $displaySize")
            JournalLogger.log(LOG_TAG, "  videoSize - $videoSize")
            JournalLogger.log(LOG_TAG, "  previewSize - $previewSize")
            val actionNames = actions.map { it.name }
            val engineVersions = listOf("podium_lite 0008")
            val appInfo = AppInfo.describe(AppHolder.context)
            val cameraInfo = JournalEntry.Payload.CameraInfo(
                JournalEntry.Payload.CameraInfo.Dimensions(displaySize.width, displaySize.height),
                JournalEntry.Payload.CameraInfo.Dimensions(videoSize.width, videoSize.height),
                JournalEntry.Payload.CameraInfo.Dimensions(previewSize?.width ?: 0, previewSize?.height ?: 0),
                sensorPhysicalSize?.let { JournalEntry.Payload.CameraInfo.FloatSize(it.first, it.second) },
                focalLengths,
                fieldsOfView?.map { JournalEntry.Payload.CameraInfo.FloatSize(it.first, it.second) },
                Recorder.supportedEncoders(),
            )
            JournalLogger.logEvent(JournalEntry.Type.CHECK_START, JournalEntry.Payload(
                actions = actionNames,
                engine = "podium",
                engineVersions = engineVersions,
                cameraInfo = cameraInfo,
                appInfo = appInfo,
            ))

            // Logging still runs before this result. The orientation field stays uninitialised.
            if (matchedOrientation == null) {
                view.onResult(10)
            }

            // Runs off the main thread and only logs its findings; it never changes the flow of
            // the check.
            scope.launch(Dispatchers.Default) {
                val deviceDangerDetectors = emulatorChecker.analyze(characteristics, JournalLogger)

                JournalLogger.logEvent(JournalEntry.Type.EMULATOR_CHECKER, JournalEntry.Payload(
                    reason = gson().toJson(deviceDangerDetectors),
                    deviceInfo = DeviceInfo.phoneInfo,
                ))
            }
        }
    }

    private fun startBackgroundThread() {
        runOrError {
            // Camera callbacks and capture requests run on this thread's looper.
            backgroundThread = HandlerThread("CameraBackground").also { it.start() }
            backgroundHandler = Handler(backgroundThread!!.looper)
        }
    }

    /**
     * Replaces the repeating request. The encoder surface is added only while MediaRecorder is
     * recording, so it gets frames only then. It returns the sequence id, or null after reporting
     * the error.
     */
    private fun startRepeatingRequest(session: CameraCaptureSession, includeRecorder: Boolean): Int? = try {
        val builder = session.device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        builder.addTarget(previewSurface)
        builder.addTarget(recorderLazy.value.surface)
        if (includeRecorder) builder.addTarget(surfaceLazy.value)
        fpsRange?.let { builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
        session.setRepeatingRequest(builder.build(), null, backgroundHandler)
    } catch (e: Exception) {
        onError(e)
        null
    }

    /**
     * Does nothing while a recording is in progress. Each recording writes to a new file with a
     * random name, which a later failure or RecordFinished reads through videoFile.
     */
    private fun startRecording() {
        if (recordingFlag.get().not()) {
            JournalLogger.log(LOG_TAG, "start record media recorder before")

            val file = FileHelper.getVideoFile(AppHolder.context, "${UUID.randomUUID()}.mp4")
            videoFile = file

            if (usesImageReader()) { // raw recording
                // The presenter is passed as the recording's ErrorListener, so encoder errors
                // reach onError.
                recordingSession = recorderLazy.value.startRecording(
                    file,
                    settings.bitrate,
                    VIDEO_FPS,
                    orientation.degrees,
                    this@LivenessPresenter,
                )
            } else { // MediaRecorder recording
                // Frames must flow into the encoder surface before the recorder starts.
                captureSession?.let { startRepeatingRequest(it, true) }
                mediaRecorder = createMediaRecorderFor(surfaceLazy.value, file.absolutePath).apply {
                    prepare()
                    start()
                }
            }

            // The flag is set only after start succeeds. If start throws, the flag stays false.
            recordingFlag.set(true)

            logRecordStart()
        }
        JournalLogger.log(LOG_TAG, "start record media recorder after")
    }

    private fun stopBackgroundThread() {
        runOrError {
            backgroundThread?.quitSafely()
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        }
    }

    /**
     * Does nothing when no recording is running. With cancelOperation, the ActionSession is
     * stopped first and any error is only logged. Otherwise errors go through onError and reach
     * the view.
     */
    private fun stopRecording(
        cancelOperation: Boolean,
        reason: String? = "success",
    ) {
        if (recordingFlag.get().not()) {
            return
        }

        val stopAction: () -> Unit = {
            JournalLogger.log(LOG_TAG, "stop record media recorder before")

            if (usesImageReader()) {
                runCatching {
                    recordingSession?.release()
                }
                recordingSession = null
            } else {
                // The encoder surface is taken out of the request before the recorder stops, so
                // the camera stops feeding it first.
                captureSession?.let { startRepeatingRequest(it, false) }
                // Stop and release are wrapped separately, so release still runs when stop throws,
                // as MediaRecorder.stop does when no data was recorded.
                runCatching {
                    mediaRecorder?.stop()
                }
                runCatching {
                    mediaRecorder?.release()
                }
                mediaRecorder = null
            }
            recordingFlag.set(false)
            JournalLogger.log(LOG_TAG, "stop record media recorder after")
            logRecordFinish(reason)
        }

        if (cancelOperation) {
            try {
                actionSession?.stop()
                stopAction()
            } catch (e: Exception) {
                JournalLogger.log(LOG_TAG, "error in stopRecord (cancelling): ${e.message}")
            }
        } else {
            runOrError {
                stopAction()
            }
        }
    }

    /**
     * Used both for the setup-only recorder in surfaceLazy and for real recordings. It reads
     * orientation and videoSize, so checkCamera must have set them. A bitrate of 0 or less leaves
     * the encoder's default.
     */
    private fun createMediaRecorderFor(surface: Surface, path: String) =
        MediaRecorder().apply {
            setOrientationHint(orientation.degrees)
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setOutputFile(path)
            val bitRate = settings.bitrate
            if (bitRate > 0) {
                setVideoEncodingBitRate(bitRate)
            }
            setVideoSize(videoSize.width, videoSize.height)
            setVideoFrameRate(VIDEO_FPS)
            setInputSurface(surface)
        }

    /**
     * Cancelling the old results collector keeps results from the previous action from reaching
     * the new step. An empty action list goes straight to finishing.
     */
    private fun advanceStep() {
        stepIndex++
        resultsJob?.cancel()

        if (getCurrentAction() == null) {
            // Finishing while a recording is still running stops it in cancel mode, which also
            // stops the ActionSession.
            stopRecording(true)
            checkLicenseAndFinish()
        } else {
            setSessionActive(false)
        }
    }

    private inline fun runOrError(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * Logs the message and stack, forwards the error to the global error listener, and then
     * reports to the view. It sends code 5 for IllegalStateExceptions that mention CameraDevice
     * and 3 for everything else, with the message or the class name as text.
     */
    override fun onError(err: Throwable) {
        val stackTraceText = (err.message ?: "") + "\n" + err.stackTrace.joinToString(separator = "\n")
        JournalLogger.log(LOG_TAG, stackTraceText)
        JournalLogger.logError(stackTraceText)
        LicenseManager.settings.errorListener?.onError(err)
        val errorCode = if (err is IllegalStateException && err.message?.contains("CameraDevice") == true) {
            5
        } else {
            3
        }
        view.onResult(errorCode, null, err.message ?: err.javaClass.simpleName)
    }

    /**
     * Runs on the IO scope; only the processing indicator is switched to Main. A null or
     * successful license result sends -1 with the media. A failure uses the AnalysisException
     * code, or 30 for any other exception.
     */
    private fun checkLicenseAndFinish(): Job = scope.launch {
        withContext(Dispatchers.Main) {
            view.setProcessing(true)
        }
        val result: Result<Unit>? = licenseCheck?.await()
        // The camera is stopped before the result is sent, whether the check passed or failed.
        stopCamera()
        if (result != null && !result.isSuccess) {
            val error = result.exceptionOrNull()
            val errCode = (error as? AnalysisException)?.code ?: 30
            view.onResult(errCode, null, error?.message)
        } else {
            view.onResult(-1, recordedFiles)
        }
    }

    /**
     * Runs only when there is an unsaved recording, the save-failed setting is on and debug mode
     * is active. All errors are swallowed by runCatching.
     */
    private fun saveFailedVideo() = runCatching {
        val videoFile = videoFile ?: return@runCatching
        if (!settings.isSaveFailedActionVideo || !LicenseManager.isDebugMode) return@runCatching
        val action = getCurrentAction() ?: return@runCatching

        val newFileName = "${System.currentTimeMillis()}"
        val file = FileHelper.getVideoFile(AppHolder.context, newFileName)
        // Renaming moves the file, so the failed recording is no longer at its old path.
        videoFile.renameTo(file)
        file.deleteOnExit()

        if (file.length() <= 0L) return@runCatching

        JournalLogger.log(LOG_TAG, "Action failed: video recorded ${file.name}, exists ${file.exists()}, size ${file.length() / 1024} KB")
        // Only one debug upload is pending at a time: a new failure cancels the previous request.
        // The file is deleted when its request completes.
        cancellable?.cancel()
        cancellable = AnalysisRequest.Builder()
            .addMedia(MediaItem.VideoItem(action.pureLiveMediaTag, file.absolutePath, null, null))
            .setMetadata(mapOf("debug_type" to JournalEntry.Type.ACTION_FAILED.key))
            .build()
            .enqueue { file.delete() }
    }

    /**
     * Frames closer together than frameIntervalMs are dropped. For example, frames at t, t+20 and
     * t+40 ms: t passes, t+20 is dropped (20 ≤ 33), and t+40 passes (40 > 33).
     */
    private fun onFrame(image: ImageFrame) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastFrameTime > frameIntervalMs) {
            // OneShot frames are converted at video size; other actions use the session's frame
            // size.
            val imageSize = if (getCurrentAction() == PureLiveAction.OneShot) videoSize else resolvePreviewSize()
            val picture = runCatching {
                orientationHelper.convert(image, imageSize, orientation)
            }
            // The time is updated even when conversion fails, so a bad frame still uses up the
            // interval.
            lastFrameTime = now
            picture.getOrNull()?.let { bm ->
                actionSession?.processFrame(bm)
            }
        }
    }

    /**
     * Falls back to 320x240 when there is no session or it reports no frame size.
     */
    private fun resolvePreviewSize(): Size {
        val actionSessionSize = actionSession?.frameSize
        return actionSessionSize?.normalized() ?: Size(320, 240)
    }

    /**
     * Always returns an item with a SHA-256 checksum. A preview frame is added only when a session
     * exists and a frame can be read; otherwise the plain item is returned.
     */
    private fun createVideoItem(file: File): MediaItem {
        val tag = getCurrentAction()?.pureLiveMediaTag ?: MediaKind.Blank
        val checksum = file.checksum("SHA-256")
        val video = MediaItem.VideoItem(tag, file.absolutePath, checksum = checksum)
        return runCatching {
            val session = actionSession ?: return video
            val bestFrameTimeMs = session.bestFrameTimeMs
            val retriever = MediaMetadataRetriever()
            val frameAtTime: Bitmap? = try {
                retriever.setDataSource(file.absolutePath)
                // Frame times are clamped to the video length. For example, a best frame at 1200
                // ms in a 1000 ms video asks for 1,000,000 µs.
                val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
                // frame times are in microseconds
                retriever.getFrameAtTime(minOf(bestFrameTimeMs * 1000, durationMs * 1000))
            } finally {
                retriever.release()
            }
            if (frameAtTime != null) {
                return video.copy(preview = FileHelper.saveBitmap(AppHolder.context, frameAtTime))
            }
            video
        }.getOrDefault(video)
    }

    /**
     * A non-immediate call starts a fresh ActionSession for the current action: attempts reset, a
     * new action id is set, the old session is stopped and its results are collected on Main. An
     * immediate call only restarts the existing session. With no current action, it does nothing.
     */
    private fun setSessionActive(immediate: Boolean) {
        val current = getCurrentAction() ?: return
        if (!immediate) {
            attemptCount = 0
            JournalLogger.setActionId(UUID.randomUUID().toString())

            val session =
                ActionSession(
                    AppHolder.context,
                    settings,
                    current,
                )
            actionSession?.stop()
            actionSession = session
            logActionStart()

            // The results job is cancelled in advanceStep so an old session's results never reach
            // a later step.
            resultsJob = coroutineScope.launch {
                session.results.collect { handleAnalysisResult(it) }
            }
        } else {
            actionSession?.restart()
        }
    }

    /**
     * Handles results on the main collector. Results are ignored until setStartTime is called with
     * a non-zero value, and after release.
     */
    private fun handleAnalysisResult(status: AnalysisResult) {
        if (startTime == 0L) return
        if (released) return
        when (status) {
            AnalysisResult.None -> Unit
            is AnalysisResult.Hint -> {
                view.setProcessing(false)
                view.showHint(status.message, status.animation)
            }
            AnalysisResult.Warning -> {
                view.setProcessing(false)
                view.showMessage(Strings.warning)
            }
            AnalysisResult.Notice -> {
                view.setProcessing(true)
                view.showMessage(Strings.notice)
            }
            is AnalysisResult.Failed -> {
                view.setProcessing(false)
                if (getCurrentAction() == PureLiveAction.Scan) {
                    view.onScanFailed()
                }
                view.showMessage(status.rule?.messageResId ?: Strings.failure)
                // Without a session, the indicator shows 0.6.
                view.updateIndicator(actionSession?.progress ?: 0.6f)
                stopRecording(false, status.rule?.message_key)
                saveFailedVideo()
            }
            AnalysisResult.Ready -> {
                view.setProcessing(true)
                getCurrentAction()?.hint?.let { view.showHint(it.message, it.animation) }
                view.updateIndicator(actionSession?.progress ?: 0.6f)
                if (getCurrentAction() == PureLiveAction.Scan) {
                    view.onScanStarted()
                }
                // OneShot captures frames through the session, so only the start is logged and no
                // video is recorded.
                if (getCurrentAction() == PureLiveAction.OneShot) {
                    logRecordStart()
                } else {
                    startRecording()
                }
            }
            is AnalysisResult.ShotSet -> {
                val archivePath = FileHelper.zipBitmaps(AppHolder.context, status.frames)
                if (archivePath != null) {
                    stopRecording(false)
                    val absolutePath = archivePath.absolutePath
                    val checksum = archivePath.checksum("SHA-256")
                    recordedFiles.add(MediaItem.OnDeviceFrameMedia(MediaKind.VideoSelfieOneShot, absolutePath, checksum = checksum))
                    JournalLogger.log(
                        LOG_TAG,
                        "Shot set record success: file ${archivePath.name} exists ${archivePath.exists()}, size ${archivePath.length() / 1024} KB",
                    )
                    logRecordSaved(archivePath)
                    logRecordFinish("success")
                    advanceStep()
                } else {
                    // An archive that could not be written is handled exactly as a failed action.
                    handleAnalysisResult(AnalysisResult.Failed())
                }
            }
            AnalysisResult.RecordFinished -> {
                // A missing or empty file is handled as a failed action.
                val file = videoFile?.takeIf { it.exists() && it.length() > 0 }
                if (file != null) {
                    stopRecording(false)
                    recordedFiles.add(createVideoItem(file))
                    // A kept video is no longer the one a later failure hands to saveFailedVideo.
                    videoFile = null
                    JournalLogger.log(
                        LOG_TAG,
                        "Video record success: file ${file.name} exists ${file.exists()}, size ${file.length() / 1024} KB",
                    )
                    logRecordSaved(file)
                    advanceStep()
                } else {
                    handleAnalysisResult(AnalysisResult.Failed())
                }
            }
            AnalysisResult.Completed -> {
                view.setProgress(1.0f)
            }
            AnalysisResult.Interrupted -> {
                actionSession?.stop()
                view.onResult(12)
            }
            AnalysisResult.Timeout -> {
                // The session restarts whatever the counts are. For example, with
                // maxActionAttempts 3 and maxTotalAttempts 5, the first two timeouts of an action
                // retry, and the third sends result 4. Once five timeouts have built up across
                // actions, the next one also sends result 4.
                actionSession?.restart()
                attemptCount++
                failCount++
                val maxTotalAttempts = settings.attempts?.maxTotalAttempts ?: Int.MAX_VALUE
                if (failCount < maxTotalAttempts) {
                    val maxActionAttempts = settings.attempts?.maxActionAttempts ?: Int.MAX_VALUE
                    if (attemptCount < maxActionAttempts) {
                        stopRecording(false, "timeout")
                        saveFailedVideo()
                        view.onRetry()
                        return
                    }
                }
                view.onResult(4)
            }
            is AnalysisResult.Error -> {
                view.onResult(3, null, status.error.message)
            }
        }
    }

    /**
     * Each cleanup step runs in its own try, so one failure does not skip the rest. The shared
     * cancel reference is cleared only if it still points to this presenter's callback.
     */
    override fun onDestroy() {
        captureSession = null
        if (LicenseManager.cancelReference?.get() == cancelCallback) {
            LicenseManager.cancelReference = null
        }
        listOf<() -> Unit>(
            { mediaRecorder?.release() },
            { surfaceLazy.getValueOrNull()?.release() },
            { recorderLazy.getValueOrNull()?.close() },
            { cancellable?.cancel() },
            { orientationHelper.release() },
            { stopBackgroundThread() },
            { fileObserver?.stopWatching() },
            { licenseCheck?.cancel() },
            { actionSession?.stop() },
            { coroutineScope.cancel() },
            { scope.cancel() },
        ).forEach {
            try {
                it()
            } catch (e: Exception) {
                JournalLogger.log(LOG_TAG, "exception in onDestroy: ${e.message}")
            }
        }
    }

    companion object {
        private const val LOG_TAG = "PureLiveLivenessSDK"
        /**
         * Prefs key that keeps the fatal-device flag across sessions and process restarts.
         */
        private const val KEY_FATAL_DEVICE = "com.calnevia.live.KEY_FATAL_DEVICE"
        /**
         * Frame rate for both recording modes and the ceiling for the chosen AE range.
         */
        private const val VIDEO_FPS = 30

        fun create(livenessView: LivenessView) = LivenessPresenter(livenessView)

        /**
         * Shared across the whole process, so only the first initialize after process start skips
         * starting a journal session.
         */
        @JvmField
        var firstInitialize = true
    }

    /**
     * Results from the session are acted on only after this is set to a non-zero time.
     */
    fun setStartTime(time: Long) {
        startTime = time
    }
}
