/*
 * Builds an explicit Intent for WeightPickerActivity that carries an exercise and a
 * training-summary flag as extras, which the started screen reads back through Data's Intent
 * constructor.
 */
package fit.vitruve.vitruve.presentation.views.weightPicker

import android.content.Context
import android.content.Intent
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import java.io.Serializable

class WeightPickerActivityIntent(
    context: Context,
    // Renamed on the JVM so it does not clash with Intent.getData()
    @get:JvmName("getData_2") val data: Data
) : Intent(context, WeightPickerActivity::class.java) {

    class Data(
        val exercise: Exercise,
        val fromTrainingSummary: Boolean
    ) {
        /**
         * Unpacks the extras written in init; an absent flag reads as false, and an absent
         * exercise makes the cast throw.
         */
        constructor(intent: Intent) : this(
            intent.getSerializableExtra(WeightPickerIntentKey.EXERCISE.name) as Exercise,
            intent.getBooleanExtra(WeightPickerIntentKey.FROM_TRAINING_SUMMARY.name, false)
        )
    }

    init {
        putExtra(WeightPickerIntentKey.EXERCISE.name, data.exercise as Serializable)
        putExtra(WeightPickerIntentKey.FROM_TRAINING_SUMMARY.name, data.fromTrainingSummary)
    }
}
