/*
 * Adapts a plain lambda to the CameraX analyzer interface, so the scanner can be handed frames
 * without a subclass of its own.
 */
package com.fenvabex.mdr.scanner

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * Hands each camera frame to the scanner; whoever takes it closes it.
 */
class FrameAnalyzer(private val onFrame: (ImageProxy) -> Unit) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) = onFrame(image)
}
