/*
 * Writes the same extras as WeightPickerActivityIntent but starts
 * WeightPickerInsideTrainingSummaryActivity instead; because both use the WeightPickerIntentKey
 * names, either Data constructor can read either intent.
 */
package fit.vitruve.vitruve.presentation.views.weightPicker

import android.content.Context
import android.content.Intent
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import java.io.Serializable

class WeightPickerInsideTrainingSummaryActivityIntent(
    context: Context,
    // Renamed on the JVM so it does not clash with Intent.getData()
    @get:JvmName("getData_2") val data: Data
) : Intent(context, WeightPickerInsideTrainingSummaryActivity::class.java) {

    class Data(
        val exercise: Exercise,
        val fromTrainingSummary: Boolean
    ) {
        /**
         * A missing flag reads as false, and a missing exercise throws on the cast.
         */
        constructor(intent: Intent) : this(
            intent.getSerializableExtra(WeightPickerIntentKey.EXERCISE.name) as Exercise,
            intent.getBooleanExtra(WeightPickerIntentKey.FROM_TRAINING_SUMMARY.name, false)
        )
    }

    init {
        // The Serializable cast selects the putExtra overload that getSerializableExtra reads
        // back.
        putExtra(WeightPickerIntentKey.EXERCISE.name, data.exercise as Serializable)
        putExtra(WeightPickerIntentKey.FROM_TRAINING_SUMMARY.name, data.fromTrainingSummary)
    }
}
