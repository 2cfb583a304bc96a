/*
 * Focuses an EditText and opens the keyboard after a delay, and fills text only from values whose
 * string form is not empty; null leaves the field unchanged.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import android.widget.EditText

fun EditText.showKeyboardAfterPresentingAlert() {
    // The listener is set before requestFocus so that gaining focus triggers it and waits 200 ms;
    // it also fires on later focus changes, including losing focus.
    this.setOnFocusChangeListener { view, _ -> view.postDelayed({ this@showKeyboardAfterPresentingAlert.context.showKeyboard(this) }, 200) }
    this.requestFocus()
}

fun EditText.setTextIfNotNullOrEmpty(data: Any?) {
    (data?.takeIf { it.toString().isNotEmpty() })?.let { this.setText(it.toString()) }
}
