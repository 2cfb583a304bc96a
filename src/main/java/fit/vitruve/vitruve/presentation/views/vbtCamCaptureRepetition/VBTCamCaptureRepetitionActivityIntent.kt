/*
 * Builds the Intent that launches VBTCamCaptureRepetitionActivity and reads it back on the
 * receiving side. The init block writes the range of motion and the exercise as extras under the
 * private Key names, and Data(intent) reads them back under those same names.
 */
package fit.vitruve.vitruve.presentation.views.vbtCamCaptureRepetition

import android.content.Context
import android.content.Intent

import fit.vitruve.vitruve.domain.models.exercise.Exercise

import java.math.BigDecimal

class VBTCamCaptureRepetitionActivityIntent(context: Context,
                                            val intentData: Data
                                            ) : Intent(context, VBTCamCaptureRepetitionActivity::class.java) {

    private enum class Key {
        EXERCISE,
        RANGE_OF_MOTION
    }

    init {
        putExtra(Key.RANGE_OF_MOTION.name, intentData.rangeOfMotion)
        putExtra(Key.EXERCISE.name, intentData.exercise)
    }

    class Data {
        val rangeOfMotion: BigDecimal
        var exercise: Exercise

        constructor(rangeOfMotion: BigDecimal, exercise: Exercise) {
            this.rangeOfMotion = rangeOfMotion
            this.exercise = exercise
        }

        constructor(intent: Intent) {
            // Both extras must be present; if either is missing, the cast fails and the
            // constructor throws.
            rangeOfMotion = intent.getSerializableExtra(Key.RANGE_OF_MOTION.name) as BigDecimal
            exercise = intent.getSerializableExtra(Key.EXERCISE.name) as Exercise
        }
    }
}
