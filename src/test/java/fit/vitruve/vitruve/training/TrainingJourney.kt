package fit.vitruve.vitruve.training

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.exercisesList.NewTrainingExercisesListActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.trainingSummary.TrainingSummaryActivity
import fit.vitruve.vitruve.presentation.views.weightPicker.WeightPickerActivity
import fit.vitruve.vitruve.testing.AppTest

import java.net.HttpURLConnection
import java.net.URL

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The way into the training screens: from the app's start, New training → exercise → weight. */
abstract class TrainingJourney : AppTest() {


    /** Launches the next activity of [activityClass] that the app starts, passing over others. */
    fun <T : Activity> next(activityClass: Class<T>): ActivityController<T> {
        var intent = nextStartedActivity(activityClass.simpleName)
        while (intent.component?.className != activityClass.name) intent = nextStartedActivity(activityClass.simpleName)
        return launch(activityClass, intent)
    }

    /** The activities started since the last look, by class name. */
    fun startedActivities(): List<String> = generateSequence {
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }.mapNotNull { it.component?.className }.toList()

    /** A registered user picks [exercise] on the New training tab and reaches the weight picker. */
    fun openWeightPicker(exercise: String = "squat", onTheTab: (MainMenuBottomNavigationActivity) -> Unit = {}): WeightPickerActivity {
        registeredUser()
        startApp()
        val mainMenu = next(MainMenuBottomNavigationActivity::class.java).get()
        onTheTab(mainMenu)
        mainMenu.findViewById<View>(R.id.start_button_new_training).performClick()
        val list = next(NewTrainingExercisesListActivity::class.java).get()
        var row: View? = null
        waitUntil("the exercise $exercise") { row = list.window.decorView.textView(exercise); row != null }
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

    /** Asks the backend stand-in as the signed-in user, sending [json] if given; returns the answer. */
    fun request(method: String, path: String, json: String? = null): String {
        val token = completed(FirebaseAuth.getInstance().currentUser!!.getIdToken(false)).token
        val connection = URL("${backend.origin}/api/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (json != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
        }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    fun WeightPickerActivity.type(digits: String) = digits.forEach {
        window.decorView.textView(it.toString(), exact = true)!!.performClick()
    }

    fun View.textView(text: String, exact: Boolean = false): TextView? = when {
        this is TextView && isShown && (if (exact) this.text.toString() == text else this.text.contains(text, ignoreCase = true)) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).textView(text, exact) }
        else -> null
    }
}
