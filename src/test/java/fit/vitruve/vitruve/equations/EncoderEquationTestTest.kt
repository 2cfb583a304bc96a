/*
 * Runs the encoder path to a new equation in Robolectric, from the app's start to the saved
 * formula. A VelocityEncoderDevice is switched on before each test and off after. It is connected
 * from the New training tab before the Equation tab opens. Each of the four loads is a
 * two-repetition set lifted through liftLoad, and saving with three loads must be refused. The
 * medium load is then moved to its slower second repetition in EditEquationActivity. The test
 * saves, then checks what the backend stores and what the tab shows. Every child screen's result
 * is handed back to its parent with returnResult.
 */
package fit.vitruve.vitruve.equations

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonParser

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.editEquations.EditEquationActivity
import fit.vitruve.vitruve.presentation.views.equationTests.EquationTestsActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.newEquationInfoActivity.NewEquationInfoActivity
import fit.vitruve.vitruve.presentation.views.trainingScreen.TrainingScreenActivity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import stubs.encoder.VelocityEncoderDevice

import java.time.Duration

/**
 * An encoder test of four loads, each a set on the training screen with the encoder; a load
 * is edited to another of its repetitions, and the equation is saved and shown.
 */
class EncoderEquationTestTest : EquationJourney() {

    private val encoder = VelocityEncoderDevice()
    /**
     * A getter, so each read returns the dialog shown most recently rather than the one open when
     * the test began.
     */
    private val latestDialog: Dialog get() = ShadowDialog.getLatestDialog()

    @Before
    fun bluetoothIsOnAndTheEncoderToo() = switchOnBesideThePhone(encoder)

    @After
    fun switchTheEncoderOff() = switchOff(encoder)

    /**
     * Passed to openEquationTab as the hook it runs on the first tab, before switching to the
     * Equation tab.
     */
    private fun connectTheEncoder(mainMenu: MainMenuBottomNavigationActivity) = connectFromTheNewTrainingTab(mainMenu, encoder)

    /** Lifts [weight] kg twice on the training screen, the first repetition at [velocity] m/s. */
    private fun liftLoad(tests: Activity, row: Int, weight: String, velocity: Double) {
        // Queues the two repetitions before the set starts, so they are ready when the training
        // screen opens. The second repetition is slower than the first, which the medium-load edit
        // depends on.
        encoder.lift(repetitions = 2, meanVelocity = velocity, velocityLossPerRepetition = 0.05)
        tests.findViewById<View>(row).performClick()
        latestDialog.findViewById<EditText>(R.id.lift_weight_edit_text_equation_tests).setText(weight)
        (latestDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the weight dialog opens the training screen, which the next helper takes as
        // the newest started activity.
        val training = next(TrainingScreenActivity::class.java).get()
        val count = training.findViewById<TextView>(R.id.repetition_number_text_view_training_screen)
        // Each poll advances the main looper by 200 ms so the screen can process the encoder's
        // data. It stops once the counter reads "2".
        waitUntil("the set's two repetitions") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            count.text.toString() == "2"
        }
        training.findViewById<View>(R.id.finish_button_training_screen).performClick()
        // The tests screen only records the load once the training screen's result is delivered to
        // it.
        returnResult(tests, training)
    }

    /**
     * Reads the velocity as shown text. The caller compares it as a string and parses it only for
     * the ordering and tolerance checks.
     */
    private fun Activity.velocityOf(row: Int) =
        findViewById<View>(row).findViewById<TextView>(R.id.velocity_value_text_view_training_test).text.toString()

    @Test
    fun fourLoadsLiftedWithTheEncoderGiveTheEquationThatIsSavedAndShown() {
        registeredUser()
        val exerciseId = benchPress()["_id"].asString
        val tab = openEquationTab(::connectTheEncoder)
        shadowOf(tab).clickMenuItem(R.id.plus_button_equation_one_rep_max_menu)
        val info = next(NewEquationInfoActivity::class.java)
        info.get().findViewById<View>(R.id.continue_button_new_equation_info).performClick()
        val tests = next(EquationTestsActivity::class.java)

        liftLoad(tests.get(), R.id.very_light_test_include_equation_test, "20", 1.2)
        liftLoad(tests.get(), R.id.light_test_include_equation_test, "40", 1.0)
        liftLoad(tests.get(), R.id.medium_test_include_equation_test, "60", 0.7)
        // Three loads are not an equation: saving is refused.
        shadowOf(tests.get()).clickMenuItem(R.id.save_equation_tests)
        assertTrue(latestDialog.window!!.decorView.textView("Complete the four tests before saving the equation") != null)
        // Dismissed so the refusal does not stay open over the next load's dialog.
        latestDialog.dismiss()
        liftLoad(tests.get(), R.id.heavy_test_include_equation_test, "80", 0.5)

        // The medium load takes its second, slower repetition instead.
        val medium = tests.get().velocityOf(R.id.medium_test_include_equation_test)
        // A long click opens a list of options for the load; item 0 is expected to open the edit
        // screen.
        tests.get().findViewById<View>(R.id.medium_test_include_equation_test).performLongClick()
        (latestDialog as AlertDialog).listView.performItemClick(null, 0, 0)
        val edit = next(EditEquationActivity::class.java).get()
        val repetitions = edit.findViewById<RecyclerView>(R.id.repetition_recycler_view_edit_equation)
        // The list lays out its rows after the screen opens, so the test waits for position 1, the
        // load's second repetition (positions start at 0).
        waitUntil("the load's repetitions") { repetitions.findViewHolderForAdapterPosition(1) != null }
        repetitions.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.row_with_phase_linear_layout_training_item).performClick()
        edit.findViewById<View>(R.id.save_button_edit_equation).performClick()
        returnResult(tests.get(), edit)
        // The row updates only after the edit screen's result is handled, so the old text is
        // polled until it changes.
        waitUntil("the load's new velocity") { tests.get().velocityOf(R.id.medium_test_include_equation_test) != medium }
        val slower = tests.get().velocityOf(R.id.medium_test_include_equation_test)
        assertTrue("$slower < $medium", slower.toDouble() < medium.toDouble())

        shadowOf(tests.get()).clickMenuItem(R.id.save_equation_tests)
        // Saving is confirmed by the PUT to the exercise appearing in the backend's request log.
        waitUntil("the equation to be saved") { "PUT vitruveExercises/$exerciseId" in backend.requests }
        waitUntil("the success message") { latestDialog.isShowing }
        latestDialog.dismiss()
        // Closes the chain in order: the tests screen back to the info screen, then the info
        // screen back to the tab.
        returnResult(info.get(), tests.get())
        returnResult(tab, info.get())

        val formula = JsonParser.parseString(request("GET", "exercises/$exerciseId")).asJsonObject["formulas"].asJsonArray
            .single().asJsonObject
        // v3 is the medium load's velocity. The 0.005 tolerance allows for the rounding of the
        // shown text that slower was read from.
        assertEquals(slower.toDouble(), formula["test"].asJsonObject["v3"].asDouble, 0.005)
        assertEquals(listOf("20", "40", "60", "80"), listOf("a1", "a2", "a3", "a4").map { formula["test"].asJsonObject[it].asString })
        // The tab shows r2 with three decimals, so the stored value is formatted the same way
        // before comparing.
        assertEquals("%.3f".format(formula["r2"].asDouble), tab.text(R.id.r2_text_view_equation_one_rm))
    }
}
