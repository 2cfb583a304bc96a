/*
 * Builds an explicit intent that opens EquationTestsActivity with one serialized exercise, and
 * lets the receiving screen rebuild the same Data from the intent it gets.
 */
package fit.vitruve.vitruve.presentation.views.equationTests

import android.content.Context
import android.content.Intent

import fit.vitruve.vitruve.domain.models.exercise.Exercise

class EquationTestsActivityIntent(
    context: Context,
    data: Data
) : Intent(
    context,
    EquationTestsActivity::class.java
) {

    private enum class Key {
        EXERCISE
    }

    class Data {
        val exercise: Exercise

        constructor(
            exercise: Exercise
        ) {
            this.exercise = exercise
        }

        constructor(intent: Intent) {
            // Reads the extra under the enum-name key that init writes; the cast throws if the
            // extra is missing or is not an Exercise.
            exercise = intent.getSerializableExtra(Key.EXERCISE.name) as Exercise
        }
    }

    private val data: Data

    init {
        this.data = data
        putExtra(Key.EXERCISE.name, data.exercise)
    }

    fun getIntentData(): Data = data
}
