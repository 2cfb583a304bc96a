/*
 * Parses HTML strings into styled text across Android versions.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import android.os.Build
import android.text.Html
import android.text.Spanned

object HtmlCompat {
    fun fromHtml(string: String): Spanned {
        // FROM_HTML_MODE_COMPACT exists only from API 24; older devices use the deprecated
        // one-argument parser.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(string, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(string)
        }
    }
}
