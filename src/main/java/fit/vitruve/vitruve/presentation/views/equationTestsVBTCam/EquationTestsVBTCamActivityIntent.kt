/*
 * Builds an explicit intent that opens EquationTestsVBTCamActivity with an exercise and a
 * BigDecimal range of motion as serializable extras. Data serves both sides: the sender passes it
 * in, and the receiver's second constructor reads both extras back under the enum-name keys that
 * init writes.
 */
package fit.vitruve.vitruve.presentation.views.equationTestsVBTCam

import android.content.Context
import android.content.Intent

import fit.vitruve.vitruve.domain.models.exercise.Exercise

import java.math.BigDecimal

class EquationTestsVBTCamActivityIntent(
    context: Context,
    data: Data
) : Intent(
    context,
    EquationTestsVBTCamActivity::class.java
) {

    private enum class Key {
        EXERCISE,
        RANGE_OF_MOTION
    }

    class Data {
        val exercise: Exercise
        val rangeOfMotion: BigDecimal

        constructor(
            exercise: Exercise,
            rangeOfMotion: BigDecimal
        ) {
            this.exercise = exercise
            this.rangeOfMotion = rangeOfMotion
        }

        constructor(intent: Intent) {
            exercise = intent.getSerializableExtra(Key.EXERCISE.name) as Exercise
            // BigDecimal is Serializable, so it travels as is; a missing extra makes this cast
            // throw.
            rangeOfMotion = intent.getSerializableExtra(Key.RANGE_OF_MOTION.name) as BigDecimal
        }
    }
    private val data: Data

    init {
        this.data = data
        putExtra(Key.EXERCISE.name, data.exercise)
        putExtra(Key.RANGE_OF_MOTION.name, data.rangeOfMotion)
    }

    fun getIntentData(): Data = data
}
