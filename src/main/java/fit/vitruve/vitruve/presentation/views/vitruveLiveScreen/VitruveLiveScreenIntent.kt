/*
 * An Intent that opens VitruveLiveScreenActivity, carrying an exercise, a lift weight in kilograms
 * and whether eccentric repetitions are saved. These are stored as extras keyed by the enum names.
 * Data's Intent constructor reads the same keys back, so Key is the contract between sender and
 * receiver.
 */
package fit.vitruve.vitruve.presentation.views.vitruveLiveScreen

import android.content.Context
import android.content.Intent

import fit.vitruve.vitruve.domain.models.exercise.Exercise

import java.math.BigDecimal

/**
 * The JVM name getData_2 keeps this getter from clashing with Intent's own getData.
 */
class VitruveLiveScreenIntent(context: Context, @get:JvmName("getData_2") val data: Data) :
    Intent(context, VitruveLiveScreenActivity::class.java) {
    init {
        putExtra(Key.EXERCISE.name, data.exercise)
        putExtra(Key.LIFT_WEIGHT.name, data.liftWeightInKilograms)
        putExtra(Key.SAVE_ECCENTRIC_REPETITIONS.name, data.saveEccentricRepetitions)
    }

    private enum class Key {
        EXERCISE,
        LIFT_WEIGHT,
        SAVE_ECCENTRIC_REPETITIONS,
    }

    class Data(
        val exercise: Exercise,
        val liftWeightInKilograms: BigDecimal,
        val saveEccentricRepetitions: Boolean,
    ) {
        /**
         * Exercise and BigDecimal are cast from non-null serializable extras, so an Intent missing
         * either one throws here. The Boolean defaults to false.
         */
        constructor(intent: Intent) : this(
            exercise = intent.getSerializableExtra(Key.EXERCISE.name) as Exercise,
            liftWeightInKilograms = intent.getSerializableExtra(Key.LIFT_WEIGHT.name) as BigDecimal,
            saveEccentricRepetitions = intent.getBooleanExtra(
                Key.SAVE_ECCENTRIC_REPETITIONS.name, false,
            ),
        )
    }
}
