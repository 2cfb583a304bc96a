/*
 * Builds the intent that opens ChangeFavouriteEquationActivity with a serializable exercise extra;
 * Data reads that extra back, both keyed by the private Key enum's name.
 */
package fit.vitruve.vitruve.presentation.views.changeFavouriteEquation

import android.content.Context
import android.content.Intent

import fit.vitruve.vitruve.domain.models.exercise.Exercise

class ChangeFavouriteEquationActivityIntent(context: Context, val data: Data)
    :  Intent(context, ChangeFavouriteEquationActivity::class.java) {

    private enum class Key {
        EXERCISE
    }

    init {
        putExtra(Key.EXERCISE.name, data.exercise)
    }

    class Data(val exercise: Exercise) {

        constructor(intent: Intent) : this(
            exercise = intent.getSerializableExtra(Key.EXERCISE.name) as Exercise
        )
    }
}
