/*
 * An Intent that starts TrainingSummaryActivity with an exercise and a lift weight in kilograms as
 * serializable extras. The receiving side rebuilds them with Data(intent), which reads the same
 * Key names.
 */
package fit.vitruve.vitruve.presentation.views.trainingSummary

import android.content.Context
import android.content.Intent

import fit.vitruve.vitruve.domain.models.exercise.Exercise

import java.io.Serializable
import java.math.BigDecimal

class TrainingSummaryActivityIntent(context: Context, data: Data) :
    Intent(context, TrainingSummaryActivity::class.java) {

    // Renamed on the JVM so it does not clash with Intent.getData()
    @get:JvmName("getData_2")
    val data: Data = data

    init {
        putExtra(Key.EXERCISE.name, data.exercise as Serializable)
        putExtra(Key.LIFT_WEIGHT.name, data.liftWeightInKilograms as Serializable)
    }

    class Data(var exercise: Exercise, val liftWeightInKilograms: BigDecimal) {
        /**
         * Each cast throws if its extra is missing or of another type.
         */
        constructor(intent: Intent) : this(
            intent.getSerializableExtra(Key.EXERCISE.name) as Exercise,
            intent.getSerializableExtra(Key.LIFT_WEIGHT.name) as BigDecimal
        )
    }

    /**
     * Both the writer (init) and the reader (Data constructor) use these names, so a key stays the
     * same on both sides.
     */
    private enum class Key {
        EXERCISE,
        LIFT_WEIGHT
    }

}
