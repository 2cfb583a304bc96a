/*
 * View helpers that hide the soft keyboard when focus changes and reveal a view by scaling it up
 * from nothing.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import android.view.View

/**
 * Making the view focusable in touch mode lets a tap give it focus. The listener runs on every
 * focus change and replaces any listener set before.
 */
fun View.hideKeyboardOnTap() {
    this.isClickable = true
    this.isFocusable = true
    this.isFocusableInTouchMode = true
    this.setOnFocusChangeListener { view, _ ->
        this.context.hideKeyboard(view)
    }
}

/**
 * The completion runs from the animation's end action, not right after this call returns.
 */
fun View.scaleInAnimation(duration: Long = 300, completion: (() -> Unit)? = null) {
    this.apply {
        scaleX = 0f
        scaleY = 0f
        visibility = View.VISIBLE
        animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(duration)
            .withEndAction { completion?.invoke() }
    }
}
