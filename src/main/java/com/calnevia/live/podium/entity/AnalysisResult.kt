/*
 * Closed set of outcomes a session can report for a frame, from hints and warnings through
 * readiness, recording and completion to timeout and errors. Outcomes without data are singletons;
 * the rest carry a message, failed stage, frames or throwable.
 */
package com.calnevia.live.podium.entity

import android.graphics.Bitmap
import app.customization.AnimatedIconBase

/**
 * What an action session reports after a frame.
 */
sealed class AnalysisResult {
    object None : AnalysisResult()
    data class Hint(val message: Int, val animation: AnimatedIconBase? = null) : AnalysisResult()
    object Warning : AnalysisResult()
    object Notice : AnalysisResult()
    data class Failed(val rule: Stage? = null) : AnalysisResult()
    object Ready : AnalysisResult()
    class ShotSet(val frames: List<Bitmap>) : AnalysisResult()
    object RecordFinished : AnalysisResult()
    object Completed : AnalysisResult()
    object Interrupted : AnalysisResult()
    object Timeout : AnalysisResult()
    data class Error(val error: Throwable) : AnalysisResult()
}
