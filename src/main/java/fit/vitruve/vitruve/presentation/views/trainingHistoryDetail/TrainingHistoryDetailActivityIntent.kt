/*
 * Builds the intent that opens TrainingHistoryDetailActivity with an exercise and a list of
 * training ids as serializable extras. The nested Data class rebuilds those values from a received
 * intent. Both sides use the Key names.
 */
package fit.vitruve.vitruve.presentation.views.trainingHistoryDetail

import android.content.Context
import android.content.Intent

import fit.vitruve.vitruve.domain.models.exercise.Exercise

import java.io.Serializable

class TrainingHistoryDetailActivityIntent(
    context: Context,
    val data: Data
) : Intent(context, TrainingHistoryDetailActivity::class.java) {

    init {
        putExtra(Key.EXERCISE.name, data.exercise)
        // The cast to Serializable selects the Serializable overload of putExtra for the list.
        putExtra(Key.TRAINING.name, data.trainingIds as Serializable)
    }

    private enum class Key { EXERCISE, TRAINING }

    class Data(
        val exercise: Exercise,
        val trainingIds: List<String>,
    ) {
        /**
         * The casts fail if an extra is missing or has another type.
         */
        constructor(intent: Intent) : this(
            exercise = intent.getSerializableExtra(Key.EXERCISE.name) as Exercise,
            trainingIds = intent.getSerializableExtra(Key.TRAINING.name) as List<String>,
        )
    }
}
