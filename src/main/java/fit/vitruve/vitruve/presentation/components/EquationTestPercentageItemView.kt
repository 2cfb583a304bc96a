/*
 * Custom row view showing three texts: a test value, a lift weight and a velocity. On construction
 * it reads them from XML attributes, inflates the row layout into itself and puts the no-data
 * string wherever an attribute is missing. Afterwards the paired update methods replace any of the
 * three texts, each accepting either a string resource id or plain text.
 */
package fit.vitruve.vitruve.presentation.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ItemEquationTestPercentageBinding
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

class EquationTestPercentageItemView(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet) {

    private val binding: ItemEquationTestPercentageBinding

    init {

        val inflater = LayoutInflater.from(context)

        val resources = ResourcesCompat(context)

        val styledAttributes =
            context.obtainStyledAttributes(attributeSet, R.styleable.EquationTestPercentageItemView)

        // Attributes are read by position: index 1 feeds the test text, index 0 the lift weight
        // and index 2 the velocity. These indices must match the order of the generated
        // R.styleable.EquationTestPercentageItemView array. A missing attribute yields null.
        val percentTest = styledAttributes.getString(1)

        val percentLiftWeight = styledAttributes.getString(0)

        val percentVelocity = styledAttributes.getString(2)

        // The TypedArray goes back to the pool once all three values are read, so it must not be
        // used after this line.
        styledAttributes.recycle()

        // Forces full parent width and wrapped height regardless of any layout params given in
        // XML.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        // The row layout is inflated with this view as its parent, so its text views become part
        // of this ConstraintLayout.
        binding = ItemEquationTestPercentageBinding.inflate(inflater, this)

        val unknownDataString = resources.getString(R.string.vitruve_no_data)

        // Any text left null by the attributes shows the shared no-data string instead of an empty
        // view.
        binding.testTextViewEquationTestPercentage.text = (percentTest ?: unknownDataString)

        binding.liftWeightTextViewEquationTestPercentage.text =
            (percentLiftWeight ?: unknownDataString)

        binding.velocityTextViewEquationTestPercentage.text =
            (percentVelocity ?: unknownDataString)

    }

    fun updateTestName(stringResId: Int) {
        binding.testTextViewEquationTestPercentage.setText(stringResId)
    }

    fun updateTestName(name: String) {
        binding.testTextViewEquationTestPercentage.text = name
    }

    fun updateVelocity(stringResId: Int) {
        binding.velocityTextViewEquationTestPercentage.setText(stringResId)
    }

    fun updateVelocity(velocity: String) {
        binding.velocityTextViewEquationTestPercentage.text = velocity
    }

    fun updateLiftWeight(stringResId: Int) {
        binding.liftWeightTextViewEquationTestPercentage.setText(stringResId)
    }

    fun updateLiftWeight(velocity: String) {
        binding.liftWeightTextViewEquationTestPercentage.text = velocity
    }

}
