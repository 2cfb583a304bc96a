/*
 * Shows a string resource as HTML-styled text, parsed through HtmlCompat.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import android.widget.TextView

import androidx.annotation.StringRes

import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

fun TextView.setHtmlText(@StringRes stringRes: Int) {
    val string = ResourcesCompat(context).getString(stringRes)
    text = HtmlCompat.fromHtml(string)
}
