/*
 * Builds the intent that launches CreateExerciseActivity and stores the NewExercise as a
 * parcelable extra under the EXERCISE key name. Data's Intent constructor reads the extra back
 * with that same key.
 */
package fit.vitruve.vitruve.presentation.views.createExercise

import android.content.Context
import android.content.Intent
import android.os.Parcelable

import fit.vitruve.vitruve.domain.models.exercise.NewExercise

class CreateExerciseActivityIntent(context: Context, val exerciseData: Data) :
    Intent(context, CreateExerciseActivity::class.java) {
    init {
        putExtra(Key.EXERCISE.name, exerciseData.newExercise)
    }

    enum class Key {
        EXERCISE
    }

    class Data(var newExercise: NewExercise) {
        /**
         * The extra is cast directly, so a missing or differently typed extra throws instead of
         * yielding null.
         */
        constructor(intent: Intent) : this(
            intent.getParcelableExtra<Parcelable>(Key.EXERCISE.name) as NewExercise,
        )
    }
}
