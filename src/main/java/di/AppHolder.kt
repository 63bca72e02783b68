/*
 * Process-wide state: a context that must be assigned before anything reads it, and one Detector
 * that is built on first request and reused afterwards.
 */
package di

import android.content.Context
import model.Detector
import model.FaceDetector

/**
 * The application context the SDK was initialised with, and the face detector it runs.
 */
object AppHolder {
    lateinit var context: Context

    private val detector: Detector by lazy { FaceDetector() }

    fun detector(): Detector = detector
}
