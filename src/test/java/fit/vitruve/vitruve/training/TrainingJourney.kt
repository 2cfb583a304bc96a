/*
 * Drives the app from a registered user's start to the weight picker and on to the training
 * summary, for test classes to extend. The route clicks the main menu's new-training button, then
 * the row of the chosen exercise, and then, in openTrainingSummary, the picker's keypad keys and
 * its OK button. openTrainingSummary builds on openWeightPicker. The textView search finds buttons
 * and rows by their visible text, so the route follows what is on screen rather than view ids.
 */
package fit.vitruve.vitruve.training

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.exercisesList.NewTrainingExercisesListActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.trainingSummary.TrainingSummaryActivity
import fit.vitruve.vitruve.presentation.views.weightPicker.WeightPickerActivity
import fit.vitruve.vitruve.testing.AppTest

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The way into the training screens: from the app's start, New training → exercise → weight. */
abstract class TrainingJourney : AppTest() {

    /** The activities started since the last look, by class name. */
    fun startedActivities(): List<String> = generateSequence {
        // nextStartedActivity takes each intent off Robolectric's queue and gives null once it is
        // empty, which ends the sequence. A second call therefore sees only activities started
        // after the first call, and intents without a component are dropped.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }.mapNotNull { it.component?.className }.toList()

    /** A registered user picks [exercise] on the New training tab and reaches the weight picker. */
    fun openWeightPicker(exercise: String = "squat", onTheTab: (MainMenuBottomNavigationActivity) -> Unit = {}): WeightPickerActivity {
        registeredUser()
        startApp()
        val mainMenu = next(MainMenuBottomNavigationActivity::class.java).get()
        // onTheTab runs before the new-training click, so a caller can act on the main menu first.
        // By default it does nothing.
        onTheTab(mainMenu)
        mainMenu.findViewById<View>(R.id.start_button_new_training).performClick()
        val list = next(NewTrainingExercisesListActivity::class.java).get()
        var row: View? = null
        // The lookup is retried through waitUntil until a shown text view holding the exercise
        // name, case ignored, appears. So "squat" also finds "Squat".
        waitUntil("the exercise $exercise") { row = list.window.decorView.textView(exercise); row != null }
        // The text itself may not take clicks: the walk starts at the matched view and climbs its
        // parents to the first clickable one. first throws if there is none.
        generateSequence(row) { it.parent as? View }.first { it.isClickable }.performClick()
        return next(WeightPickerActivity::class.java).get()
    }

    /** Types [weight] on the picker's keypad and confirms it: the training summary opens. */
    fun openTrainingSummary(
        weight: String = "80",
        exercise: String = "squat",
        onTheTab: (MainMenuBottomNavigationActivity) -> Unit = {}
    ): TrainingSummaryActivity {
        val picker = openWeightPicker(exercise, onTheTab)
        picker.type(weight)
        picker.findViewById<View>(R.id.ok_button_weight_picker).performClick()
        return next(TrainingSummaryActivity::class.java).get()
    }

    /**
     * Each character is pressed as the key whose text is exactly that character, so "80" presses 8
     * and then 0. A missing key fails on the !!.
     */
    fun WeightPickerActivity.type(digits: String) = digits.forEach {
        window.decorView.textView(it.toString(), exact = true)!!.performClick()
    }

    fun View.textView(text: String, exact: Boolean = false): TextView? = when {
        // Only shown views match. exact compares the whole text; otherwise a case-ignoring
        // contains is used.
        this is TextView && isShown && (if (exact) this.text.toString() == text else this.text.contains(text, ignoreCase = true)) -> this
        // Children are searched in order, depth first, and the first match wins.
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).textView(text, exact) }
        else -> null
    }
}
