/*
 * Builds the Intent that opens TrainingSettingsActivity, storing an exercise and an
 * eccentric-repetitions flag as extras under the names of a private enum. Data reads them back
 * from a received Intent with the same keys.
 */
package fit.vitruve.vitruve.presentation.views.trainingSettings

import android.content.Context
import android.content.Intent

import fit.vitruve.vitruve.domain.models.exercise.Exercise

/**
 * JvmName renames the getter so it does not clash with Intent.getData on the JVM.
 */
class TrainingSettingsActivityIntent(
    context: Context,
    @get:JvmName("getData_2") val data: Data
) : Intent(context, TrainingSettingsActivity::class.java) {

    private enum class Key {
        EXERCISE,
        HAS_ECCENTRIC_REPETITIONS
    }

    init {
        putExtra(Key.EXERCISE.name, data.exercise)
        putExtra(Key.HAS_ECCENTRIC_REPETITIONS.name, data.hasEccentricRepetitions)
    }

    class Data(
        var exercise: Exercise,
        val hasEccentricRepetitions: Boolean
    ) {

        /**
         * Both values are read as serializable extras; the Boolean works because the extras bundle
         * holds it boxed. The casts throw when an extra is missing or has another type.
         */
        constructor(intent: Intent) : this(
            exercise = intent.getSerializableExtra(Key.EXERCISE.name) as Exercise,
            hasEccentricRepetitions = intent.getSerializableExtra(Key.HAS_ECCENTRIC_REPETITIONS.name) as Boolean
        )
    }
}
