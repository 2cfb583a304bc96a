/*
 * Builds an Intent that opens ExerciseDetailActivity with one Exercise stored as a Serializable
 * extra. The nested Data class reads that extra back from a received Intent, using the same
 * enum-name key.
 */
package fit.vitruve.vitruve.presentation.views.exerciseDetail

import android.content.Context
import android.content.Intent
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import java.io.Serializable

class ExerciseDetailActivityIntent(context: Context, val data: Data) :
    Intent(context, ExerciseDetailActivity::class.java) {
    private enum class Key {
        EXERCISE
    }

    class Data(var exercise: Exercise) {
        constructor(intent: Intent) : this(
            intent.getSerializableExtra(Key.EXERCISE.name) as Exercise
        )
    }

    init {
        putExtra(Key.EXERCISE.name, data.exercise as Serializable)
    }
}
