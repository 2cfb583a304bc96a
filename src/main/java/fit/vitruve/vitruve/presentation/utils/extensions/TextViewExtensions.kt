/*
 * Extensions for TextViews that report text edits, pick a trend arrow from two velocities and show
 * new text with an animation. The animated setter relies on the View scale-in animation in this
 * package.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import fit.vitruve.vitruve.R
import java.math.BigDecimal

/**
 * Each call adds another watcher, and watchers added earlier stay attached. Only the final text
 * reaches the callback, and it is null when the Editable is null.
 */
fun TextView.afterTextChanged(afterTextChanged: (String?) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(data: Editable?) {
            afterTextChanged.invoke(data?.toString())
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    })
}

/**
 * compareTo ignores scale, so 1.0 and 1.00 show the horizontal line. The arrow is drawn at the
 * start of the text, and the other three drawable slots are cleared.
 */
fun TextView.setArrow(velocity1: BigDecimal, velocity2: BigDecimal) {
    if (velocity1 > velocity2) {
        this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_arrow_drop_up_24, 0, 0, 0)
    } else if (velocity1 < velocity2) {
        this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_arrow_drop_down_24, 0, 0, 0)
    } else if (velocity1.compareTo(velocity2) == 0) {
        this.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_horizontal_line_24, 0, 0, 0)
    }
}

fun TextView.setTextAnimation(
    text: String?,
    duration: Long = 300,
    completion: (() -> Unit)? = null,
) {
    // The text is set before the animation starts, so the view grows from zero scale already
    // showing the new value.
    this.text = text
    this.scaleInAnimation(duration) {
        completion?.invoke()
    }
}
