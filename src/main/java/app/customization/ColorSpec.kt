/*
 * A colour given either as a value or as a resource id, turned into a colour int by resolve.
 */
package app.customization

import android.content.Context
import androidx.core.content.ContextCompat

sealed class ColorSpec {
    /** A colour value. */
    data class Common(val color: Int) : ColorSpec()

    /** A colour resource. */
    data class Resource(val resId: Int) : ColorSpec()

    /**
     * Only a resource needs the context; a plain value comes back as it is.
     */
    fun resolve(context: Context): Int = when (this) {
        is Common -> color
        is Resource -> ContextCompat.getColor(context, resId)
    }
}
