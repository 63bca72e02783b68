/*
 * processFrame runs under the instance lock. It checks the time limit, runs the detector, keeps
 * the last 30 outputs and lets the podium stages decide what happens next. Every outcome is queued
 * on an unbounded channel, which results exposes as a flow. The callbacks a stage names produce
 * Ready, Failed, Completed and the final ShotSet or RecordFinished. restart and stop take the same
 * lock, so they never interleave with a frame. Once stop has run, no later frame is processed.
 */
package liveness

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Size
import app.customization.LiveSettings
import app.podium.PodiumRulesConverter
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.podium.entity.AnalysisOutput
import com.calnevia.live.podium.entity.AnalysisResult
import com.calnevia.live.podium.entity.PodiumCallback
import com.calnevia.live.podium.entity.Stage
import di.AppHolder
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * One action of a liveness check. Each frame goes through the face detector, and the action's
 * podium rules decide what it means: the start stage until it is ready, then the reset and
 * gesture stages.
 */
internal class ActionSession(
    context: Context,
    private val settings: LiveSettings,
    private val action: PureLiveAction,
) {
    /**
     * Rules from the settings take priority. Otherwise the default rules must contain this action,
     * because getValue throws for a missing key.
     */
    private val rules = settings.podiumRules[action] ?: PodiumRulesConverter.defaultRules(context).getValue(action)
    /**
     * Because capacity is UNLIMITED, trySend never fails for lack of room. After close, trySend
     * returns a failure instead of throwing.
     */
    private val channel = Channel<AnalysisResult>(Channel.UNLIMITED)
    /**
     * The most recent detector outputs, oldest first; the stage conditions read them.
     */
    private val history = ArrayDeque<Map<String, AnalysisOutput>>()
    /**
     * Filled only for OneShot: the frame that fired Ready, then every gesture frame after it.
     */
    private val frames = mutableListOf<Bitmap>()
    private var startedAt = SystemClock.elapsedRealtime()
    private var readyAt = 0L
    /**
     * Starts at -1 so that the first frame's face score, even 0, beats it.
     */
    private var bestFace = -1f
    private var ready = false
    private var done = false

    /** Results in the order the frames gave them; one collector. */
    val results: Flow<AnalysisResult> = channel.receiveAsFlow()

    /** The frame the detector reads: portrait, 240x320. */
    val frameSize = Size(240, 320)

    /** Milliseconds from Ready to the frame with the most certain face. */
    var bestFrameTimeMs = 0L
        private set

    /** The share of the gesture's conditions that the last frame met. */
    var progress = 0f
        private set

    @Synchronized
    fun processFrame(bitmap: Bitmap) {
        if (done) return
        val now = SystemClock.elapsedRealtime()
        val seconds = settings.shortActionDuration ?: rules.gesture.duration
        // The limit counts from construction or the last restart, not from Ready. With a 5-second
        // limit, the first frame arriving 5001 ms after the start ends the action. With no
        // duration set, the action never times out.
        if (seconds != null && now - startedAt > seconds * 1000L) {
            done = true
            channel.trySend(AnalysisResult.Timeout)
            return
        }
        // A detector failure is reported and the frame is dropped, leaving history and all state
        // unchanged, so later frames are still judged.
        val outputs = runCatching { AppHolder.detector().detect(bitmap) }.getOrElse {
            channel.trySend(AnalysisResult.Error(it))
            return
        }
        history.addLast(outputs)
        // Keeps at most 30 entries; the 31st frame pushes out the oldest.
        if (history.size > MAX_HISTORY) history.removeFirst()
        // Until Ready, only the start stage is judged, and the frame is neither stored nor scored.
        if (!ready) {
            evaluate(rules.start, bitmap)
            return
        }
        // On every ready frame the reset stage is tested first. When it holds, its positive
        // callbacks run and the gesture is not judged for this frame.
        if (rules.reset.holds(history)) {
            run(rules.reset, rules.reset.actions.positive, bitmap)
            return
        }
        if (action == PureLiveAction.OneShot) frames.add(bitmap)
        // The first value of the face output, or 0 when it is absent, picks the best frame; its
        // time is measured from Ready.
        val face = outputs[FACE]?.values?.firstOrNull() ?: 0f
        if (face > bestFace) {
            bestFace = face
            bestFrameTimeMs = now - readyAt
        }
        // For example, 2 of 4 conditions give 0.5. coerceAtLeast(1) keeps a gesture with no
        // conditions at 0 instead of dividing by zero.
        progress = rules.gesture.conditions.count { it.holds(history) }.toFloat() / rules.gesture.conditions.size.coerceAtLeast(1)
        evaluate(rules.gesture, bitmap)
    }

    /**
     * The stage as a whole holding selects its positive callbacks; otherwise its negative ones
     * run.
     */
    private fun evaluate(stage: Stage, bitmap: Bitmap) =
        run(stage, if (stage.holds(history)) stage.actions.positive else stage.actions.negative, bitmap)

    private fun run(stage: Stage, callbacks: List<PodiumCallback>, bitmap: Bitmap) = callbacks.forEach { callback ->
        when (callback) {
            PodiumCallback.HINT -> channel.trySend(action.hint)
            PodiumCallback.WARNING -> channel.trySend(AnalysisResult.Warning)
            PodiumCallback.NOTICE -> channel.trySend(AnalysisResult.Notice)
            // Only the first READY counts. It records the time and, for OneShot, stores the
            // current frame.
            PodiumCallback.READY -> if (!ready) {
                ready = true
                readyAt = SystemClock.elapsedRealtime()
                if (action == PureLiveAction.OneShot) frames.add(bitmap)
                channel.trySend(AnalysisResult.Ready)
            }
            // startedAt is untouched, so after a failure the original time limit keeps running.
            PodiumCallback.FAIL -> {
                reset()
                channel.trySend(AnalysisResult.Failed(stage))
            }
            PodiumCallback.RESET -> reset()
            // FINISH is ignored before Ready or after completion. Otherwise Completed is sent,
            // followed by a copy of the frames (OneShot) or RecordFinished, and done blocks
            // further frames.
            PodiumCallback.FINISH -> if (ready && !done) {
                done = true
                progress = 1f
                channel.trySend(AnalysisResult.Completed)
                channel.trySend(if (action == PureLiveAction.OneShot) AnalysisResult.ShotSet(frames.toList()) else AnalysisResult.RecordFinished)
            }
        }
    }

    /**
     * Returns to the start stage but leaves done and startedAt alone, so the time limit still
     * counts.
     */
    private fun reset() {
        ready = false
        history.clear()
        frames.clear()
        bestFace = -1f
        progress = 0f
    }

    /** Starts the action again, with its full time. */
    @Synchronized
    fun restart() {
        reset()
        done = false
        startedAt = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun stop() {
        // A frame already waiting for the lock sees done and returns at once. Closing the channel
        // ends the results flow for its collector.
        done = true
        channel.close()
    }

    private companion object {
        const val MAX_HISTORY = 30
        const val FACE = "face"
    }
}
