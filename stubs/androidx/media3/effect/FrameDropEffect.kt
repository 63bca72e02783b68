/*
 * Stand-in for media3-effect's FrameDropEffect, which is not served here: it only records the
 * frame rate asked for; the transformer stand-in drops no frames.
 */
package androidx.media3.effect

import androidx.media3.common.Effect

class FrameDropEffect private constructor(val targetFrameRate: Float) : Effect {
    companion object {
        fun createDefaultFrameDropEffect(targetFrameRate: Float) = FrameDropEffect(targetFrameRate)
    }
}
