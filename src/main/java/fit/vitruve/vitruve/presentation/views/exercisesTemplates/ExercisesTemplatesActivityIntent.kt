/*
 * Carries a list of exercise unique names to ExercisesTemplatesActivity: the init block stores it
 * as a serializable extra, and the Data constructor that takes an Intent reads it back under the
 * same enum-derived key.
 */
package fit.vitruve.vitruve.presentation.views.exercisesTemplates

import android.content.Context
import android.content.Intent
import java.io.Serializable

class ExercisesTemplatesActivityIntent(context: Context, val data: Data):
    Intent(context, ExercisesTemplatesActivity::class.java)
{

    init {
        putExtra(Key.EXERCISES_UNIQUE_NAMES.name, data.exercisesUniqueNames as Serializable)
    }

    class Data(
        var exercisesUniqueNames: List<String>,
    ) {

        constructor(intent: Intent): this(
            exercisesUniqueNames = intent.getSerializableExtra(Key.EXERCISES_UNIQUE_NAMES.name) as List<String>
        )

    }

    private enum class Key {
        EXERCISES_UNIQUE_NAMES
    }

}
