/*
 * Stand-in for media3-effect's FrameDropEffect, which is not served here: the transformer
 * stand-in drops no frames, so the frame rate asked for is not kept.
 */
package androidx.media3.effect

import androidx.media3.common.Effect

class FrameDropEffect private constructor() : Effect {
    companion object {
        fun createDefaultFrameDropEffect(targetFrameRate: Float) = FrameDropEffect()
    }
}
