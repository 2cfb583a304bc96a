/*
 * Full-screen overlay that blocks touches to the views behind it and shows a tinted indeterminate
 * progress bar, which fades in and out on demand. The init block reads the tint from XML
 * attributes, inflates the layout into this view and starts hidden. After that, show() and hide()
 * flip isShowing and run 200 ms alpha animations; isShowing turns repeated calls into no-ops.
 * tintColor has no backing field and reads and writes the progress bar's indeterminate tint
 * directly.
 */
package fit.vitruve.vitruve.presentation.components

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.LayoutVitruveProgressViewBinding
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.Utils

class VitruveProgressView(
    context: Context,
    attributeSet: AttributeSet,
) : ConstraintLayout(context, attributeSet) {

    /**
     * Changes as soon as show() or hide() is called, before the fade finishes, so it reports the
     * requested state rather than what is on screen mid-animation.
     */
    var isShowing: Boolean = false
        private set

    var tintColor: Int
        get() {
            // When the progress bar has no tint list, this falls back to the theme's
            // colorSecondary.
            return binding.progressBarProgressView.indeterminateTintList?.defaultColor
                ?: ResourcesCompat(context).getColorFromAttr(
                    R.attr.colorSecondary
                )
        }
        set(value) {
            binding.progressBarProgressView.indeterminateTintList = ColorStateList.valueOf(value)
        }

    private val binding: LayoutVitruveProgressViewBinding

    init {
        val inflater = LayoutInflater.from(context)
        val resources = ResourcesCompat(context)

        val styledAttributes = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.VitruveProgressView,
        )
        // Reads index 0, the first attribute of the VitruveProgressView styleable, and uses the
        // theme's colorSecondary when that attribute is absent.
        val tintColor = styledAttributes.getColor(
            0,
            resources.getColorFromAttr(R.attr.colorSecondary)
        )

        // Must come after every attribute read, because the TypedArray goes back to a shared pool
        // and cannot be used afterwards.
        styledAttributes.recycle()

        binding = LayoutVitruveProgressViewBinding.inflate(inflater, this)

        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Being clickable and focusable lets the overlay take taps and focus, so the views
        // underneath do not get them while it is shown.
        isClickable = true
        isFocusable = true

        elevation = Utils.dpToPx(8).toFloat()
        setBackgroundColor(resources.getColor(R.color.semitransparent_black))

        // Must run after binding is assigned, because the setter writes to the inflated progress
        // bar.
        this.tintColor = tintColor
        visibility = GONE
        isShowing = false
    }

    fun show() {
        if (isShowing) {
            return
        }

        isShowing = true

        clearAnimation()

        visibility = VISIBLE
        animate()
            .alpha(1f)
            .setDuration(200)
            .setInterpolator(AccelerateInterpolator())
    }

    fun hide() {
        if (!isShowing) {
            return
        }

        isShowing = false

        clearAnimation()

        animate()
            .alpha(0f)
            .setDuration(200)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                // Waits until the fade ends, so the view stays visible while alpha falls to 0.
                visibility = GONE
            }
    }
}
