/*
 * Describes an animated icon as a raw animation resource plus an orientation and size, which
 * default to top and 24 by 24.
 */
package app.customization

import android.util.Size
import androidx.annotation.RawRes

sealed class AnimatedIconBase(
    val iconSize: Size,
    val iconOrientation: Orientation,
) {

    data class AnimatedIcon(
        @RawRes
        val animationRes: Int,
        val orientation: Orientation = Orientation.TOP,
        val size: Size = Size(24, 24)
    ) : AnimatedIconBase(size, orientation)
}
