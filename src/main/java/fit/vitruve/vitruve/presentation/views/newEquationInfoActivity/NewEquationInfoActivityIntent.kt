/*
 * Builds the Intent that opens NewEquationInfoActivity with one Exercise as an extra, and reads
 * that Exercise back on the receiving side.
 */
package fit.vitruve.vitruve.presentation.views.newEquationInfoActivity

import android.content.Context
import android.content.Intent

import fit.vitruve.vitruve.domain.models.exercise.Exercise

class NewEquationInfoActivityIntent(context: Context, val data: Data) : Intent(context, NewEquationInfoActivity::class.java) {
    class Data(
        var exercise: Exercise
    ) {
        /**
         * Throws if the extra is missing or is not an Exercise, because the cast is to a
         * non-nullable type.
         */
        constructor(intent: Intent): this(
            exercise = intent.getSerializableExtra(Key.EXERCISE.name) as Exercise
        )
    }

    private enum class Key {
        EXERCISE
    }

    init {
        putExtra(Key.EXERCISE.name, data.exercise)
    }
}
