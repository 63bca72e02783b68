/*
 * Turns a bitmap into analysis outputs, each found under its own string key.
 */
package model

import android.graphics.Bitmap
import com.calnevia.live.podium.entity.AnalysisOutput

/**
 * Finds the face in a frame; each output is named by its key.
 */
fun interface Detector {
    fun detect(bitmap: Bitmap): Map<String, AnalysisOutput>
}
