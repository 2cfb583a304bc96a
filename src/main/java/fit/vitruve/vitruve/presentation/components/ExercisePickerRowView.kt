/*
 * Custom row view that shows the current exercise name. The initial text comes from an XML
 * attribute and falls back to a select-an-exercise prompt when that attribute is absent.
 * updateExerciseName replaces the text later.
 */
package fit.vitruve.vitruve.presentation.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.LayoutExercisePickerRowBinding
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

class ExercisePickerRowView(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet) {

    private val binding: LayoutExercisePickerRowBinding

    init {
        val inflater = LayoutInflater.from(context)

        val resources = ResourcesCompat(context)

        val styledAttributes = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.ExercisePickerRowView
        )

        // Only styleable index 0 is read; when the attribute is not set this is null, which
        // selects the prompt string below.
        val exerciseNameStringAttribute =
            styledAttributes.getString(0)

        // recycle styledAttribute array.
        styledAttributes.recycle()

        binding = LayoutExercisePickerRowBinding.inflate(inflater, this)

        binding.currentExerciseTextViewExercisePicker.text = (
            exerciseNameStringAttribute
                ?: resources.getString(R.string.vitruve_select_an_exercise)
            )
    }

    fun updateExerciseName(exerciseName: String) {
        binding.currentExerciseTextViewExercisePicker.text = exerciseName
    }
}
