/*
 * Produces contexts whose resources use a chosen locale.
 */
package locale

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleContextHelper {
    /**
     * A context whose resources speak the locale; without one, the context itself.
     */
    fun wrap(context: Context, locale: Locale?): Context {
        locale ?: return context
        // The configuration is copied, so the original context's resources stay unchanged;
        // createConfigurationContext builds a separate context from the copy.
        val configuration = Configuration(context.resources.configuration).apply { setLocale(locale) }
        return context.createConfigurationContext(configuration)
    }
}
