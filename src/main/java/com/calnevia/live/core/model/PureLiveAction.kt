/*
 * Each liveness action pairs the media kind its recording is tagged with and a hint: a string
 * resource with an animated icon.
 */
package com.calnevia.live.core.model

import app.customization.Icons
import com.calnevia.live.podium.entity.AnalysisResult
import media.MediaKind
import res.Strings

/**
 * The actions a liveness check can ask for; each is recorded as its own media kind.
 */
enum class PureLiveAction(val pureLiveMediaTag: MediaKind, val hint: AnalysisResult.Hint) {
    Scan(MediaKind.VideoSelfieScan, AnalysisResult.Hint(Strings.hintScan, Icons().zoomIn)),
    OneShot(MediaKind.VideoSelfieOneShot, AnalysisResult.Hint(Strings.hintOneShot, Icons().openEye)),
}
