/*
 * Camera frames arrive in a two-image ImageReader whose listener runs on a dedicated
 * HandlerThread. Each image is copied into an ImageFrame, encoded by the current session if there
 * is one, and then handed to the listener. A session owns an AVC MediaCodec and a MediaMuxer.
 * startRecording makes a session current, while release detaches it and ends its stream. Encoding
 * runs on the reader's thread and release may be called from another, so both are synchronized on
 * the session. Encoder errors reach the session's ErrorListener, never the frame listener.
 */
package media

import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import core.ErrorListener
import java.io.File

/**
 * Receives camera frames through an ImageReader, hands each to the listener and, while a
 * recording session runs, encodes it into the session's file. Every image is taken in turn, so a
 * recording keeps every frame the camera delivers.
 */
internal class Recorder(
    private val width: Int,
    private val height: Int,
    format: Int,
    private val listener: (ImageFrame) -> Unit,
) {
    private val thread = HandlerThread("Recorder").apply { start() }
    /**
     * With maxImages 2, a third image can be acquired only after one is closed; use closes each
     * image after both consumers return.
     */
    private val reader = ImageReader.newInstance(width, height, format, 2)

    /**
     * Volatile because the reader thread reads this field while startRecording and release write
     * it from other threads.
     */
    @Volatile
    private var session: RecordingSession? = null

    val surface: Surface get() = reader.surface

    init {
        reader.setOnImageAvailableListener({ imageReader ->
            imageReader.acquireNextImage()?.use { image ->
                val frame = ImageFrame.from(image)
                session?.encode(frame)
                listener(frame)
            }
        }, Handler(thread.looper))
    }

    /** Frames from now on go into [file] as H.264 in MP4, until the session is released. */
    fun startRecording(file: File, bitRate: Int, fps: Int, orientation: Int, errorListener: ErrorListener): RecordingSession =
        RecordingSession(file, bitRate, fps, orientation, errorListener).also { session = it }

    fun close() {
        // Releases only the current session, then the reader, and lets the thread finish its
        // queued callbacks before quitting.
        session?.release()
        reader.close()
        thread.quitSafely()
    }

    inner class RecordingSession(file: File, bitRate: Int, private val fps: Int, orientation: Int, private val errorListener: ErrorListener) {
        private val codec = MediaCodec.createEncoderByType(MIME)
        private val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        private val info = MediaCodec.BufferInfo()
        private var track = -1
        /**
         * Presentation times count from the first encoded frame's camera timestamp.
         */
        private var firstTimestampNs = -1L
        private var frames = 0L

        init {
            val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
                // Semi-planar YUV is the layout the swapped NV12 data matches.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                // Requests one key frame per second of video.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            // Sets only the container's rotation flag; the pixel data is not turned.
            muxer.setOrientationHint(orientation)
        }

        /** NV12 (U before V) is what the encoder takes, so the chroma pairs are swapped. */
        @Synchronized
        fun encode(frame: ImageFrame) = runCatching {
            // A frame that reaches a released or replaced session is skipped.
            if (session !== this) return@runCatching
            if (firstTimestampNs < 0) firstTimestampNs = frame.timestampNs
            // Waits up to 10 ms for an input buffer. If none comes, the frame is dropped, but
            // output is still drained.
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) {
                val data = frame.nv21.copyOf()
                // Swaps bytes in pairs from the end of the luma data. For a 4x2 frame, luma is 8
                // bytes and the pairs at 8 and 10 are swapped.
                for (i in width * height until data.size - 1 step 2) {
                    val v = data[i]
                    data[i] = data[i + 1]
                    data[i + 1] = v
                }
                codec.getInputBuffer(index)!!.apply { clear(); put(data) }
                // Uses the camera's time offset, but never less than the frame count at the
                // nominal rate. At 30 fps, for example, the fourth frame gets at least 100000 µs.
                val timeUs = maxOf((frame.timestampNs - firstTimestampNs) / 1000, frames++ * 1_000_000L / fps)
                codec.queueInputBuffer(index, 0, data.size, timeUs, 0)
            }
            // Not at end of stream, so draining stops at the first 10 ms poll with no output.
            drain(false)
        }.onFailure { errorListener.onError(it) }

        /** At the end of the stream it waits at most EOS_WAITS timeouts for the encoder's last buffer. */
        private fun drain(endOfStream: Boolean) {
            var waits = 0
            while (true) {
                val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The muxer can start only once the encoder reports its output format;
                        // until then, track stays -1 and samples are not written.
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                    }
                    index >= 0 -> {
                        val buffer = codec.getOutputBuffer(index)!!
                        // Codec config data is skipped because the format passed to addTrack
                        // already carries it.
                        if (track >= 0 && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            muxer.writeSampleData(track, buffer, info)
                        }
                        codec.releaseOutputBuffer(index, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                    // Outside end of stream, one empty poll ends the drain. At the end, it gives
                    // up after 100 empty polls, about one second.
                    !endOfStream || ++waits > EOS_WAITS -> return
                }
            }
        }

        /** Ends the file; frames arriving later are not recorded. */
        @Synchronized
        fun release() {
            // Detaching first makes encode return early for any frame that arrives later.
            if (session === this) session = null
            runCatching {
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                // The end-of-stream buffer's time continues the nominal frame sequence.
                if (index >= 0) codec.queueInputBuffer(index, 0, 0, frames * 1_000_000L / fps, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(true)
            }
            runCatching { codec.stop() }
            codec.release()
            // Stopping the muxer is attempted only if it started. Failures are swallowed, and both
            // objects are still released.
            runCatching { if (track >= 0) muxer.stop() }
            muxer.release()
        }
    }

    companion object {
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val TIMEOUT_US = 10_000L
        private const val EOS_WAITS = 100

        /** The encoder recording uses. */
        fun encoderName(): String? = MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(
            MediaFormat.createVideoFormat(MIME, 640, 480).apply { setString(MediaFormat.KEY_FRAME_RATE, null) },
        )

        /**
         * Lists the names of all regular encoders of any media type, not only video.
         */
        fun supportedEncoders(): List<String> =
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { it.isEncoder }.map { it.name }
    }
}
