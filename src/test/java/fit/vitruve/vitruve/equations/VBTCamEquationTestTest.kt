/*
 * Runs the camera path to a new equation. The test grants the camera permission, seeds Bench press
 * and picks the full four-load test with a range of motion. Each load then gets a weight and a
 * recorded take, whose start and end frames are marked with the video controls. A load's velocity
 * is the range of motion over the marked frames at 33 ms each. The first test saves the equation
 * and checks the backend and the tab. The second checks that a recorded load survives a rotation
 * and a rebuild from saved state, and that a hand-typed velocity changes r2.
 */
package fit.vitruve.vitruve.equations

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonParser

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.editEquations.EditEquationActivity
import fit.vitruve.vitruve.presentation.views.equationTestsVBTCam.EquationTestsVBTCamActivity
import fit.vitruve.vitruve.presentation.views.newEquationInfoActivity.NewEquationInfoActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

/**
 * A camera test of four loads, each a recorded repetition whose start and end are marked on
 * the video, over the range of motion picked for the exercise; the equation is saved and shown.
 */
class VBTCamEquationTestTest : EquationJourney() {

    /**
     * A getter, so each read returns the dialog shown most recently.
     */
    private val latestDialog: Dialog get() = ShadowDialog.getLatestDialog()

    /** Types [weight] in the load's dialog and confirms it. */
    private fun enterWeight(tests: Activity, row: Int, weight: String) {
        tests.findViewById<View>(row).performClick()
        latestDialog.findViewById<EditText>(R.id.lift_weight_edit_text_equation_tests).setText(weight)
        (latestDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Records a repetition with the camera and marks it [frames] frames long on the video. */
    private fun captureRepetition(tests: Activity, frames: Int) {
        // recordATake writes the take's file and returns the capture screen with the video result
        // delivered.
        val capture = recordATake().get()

        val nextFrame = capture.findViewById<View>(R.id.next_frame_button_video_controls)
        // Three frames forward set the repetition's start, which the next button confirms.
        repeat(3) { nextFrame.performClick() }
        capture.findViewById<View>(R.id.next_button_vbt_cam).performClick()
        // A repetition of one frame is too fast to be real: the screen asks to mark it again.
        nextFrame.performClick()
        capture.findViewById<View>(R.id.next_button_vbt_cam).performClick()
        // After the one-frame attempt the screen is still open and still asking for an end frame.
        assertTrue(capture.findViewById<View>(R.id.next_button_vbt_cam).isShown && !capture.isFinishing)
        latestDialog.dismiss()
        // One frame was already advanced by the refused attempt, so frames − 1 more puts the end
        // frames after the start; for 12 that is 1 + 11.
        repeat(frames - 1) { nextFrame.performClick() }
        // Confirming the end finishes the capture screen, whose result is then handed to the tests
        // screen.
        capture.findViewById<View>(R.id.next_button_vbt_cam).performClick()
        returnResult(tests, capture)
    }

    /** The weight and velocity that a load's row shows. */
    private fun Activity.load(row: Int): String {
        // Lets pending main-thread work run so the row shows the latest values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Joins weight and velocity with a space, as in "20 1.01", so callers can compare one
        // string or check its ending.
        return listOf(R.id.lift_weight_value_text_view_training_test, R.id.velocity_value_text_view_training_test)
            .joinToString(" ") { findViewById<View>(row).findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun fourRecordedLoadsGiveTheEquationThatIsSavedAndShown() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        registeredUser()
        val exerciseId = benchPress()["_id"].asString
        val tab = openEquationTab()
        shadowOf(tab).clickMenuItem(R.id.plus_button_equation_one_rep_max_menu)
        val info = next(NewEquationInfoActivity::class.java)

        // The full camera test, over a range of motion of 40 cm, which the exercise keeps.
        info.get().findViewById<View>(R.id.vbt_cam_button_new_equation_info).performClick()
        latestDialog.window!!.decorView.textView("Full test (four loads)")!!.performClick()
        // Sets the picker's value directly instead of scrolling it.
        latestDialog.findViewById<NumberPicker>(R.id.range_of_motion_number_picker_new_equations_info).value = 30
        (latestDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val tests = next(EquationTestsVBTCamActivity::class.java)
        // Choosing the test already saves the range of motion to the exercise, which is one PUT
        // before any load is lifted.
        waitUntil("the range of motion to be saved") { "PUT vitruveExercises/$exerciseId" in backend.requests }

        // A load without a weight records nothing.
        enterWeight(tests.get(), R.id.very_light_test_include_equation_test, "")
        // No camera screen is started when the weight is left empty.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())

        // 0.4 m in 12, 15, 24 and 30 frames of 33 ms: 1.01, 0.81, 0.51 and 0.40 m/s.
        listOf(
            Triple(R.id.very_light_test_include_equation_test, "20", 12),
            Triple(R.id.light_test_include_equation_test, "40", 15),
            Triple(R.id.medium_test_include_equation_test, "60", 24),
            Triple(R.id.heavy_test_include_equation_test, "80", 30),
        ).forEach { (row, weight, frames) ->
            enterWeight(tests.get(), row, weight)
            captureRepetition(tests.get(), frames)
        }
        // The row shows two decimals: 0.4 m over 24 × 33 ms is 0.505 m/s, shown as "0.51".
        assertEquals("0.51", tests.get().findViewById<View>(R.id.medium_test_include_equation_test)
            .findViewById<android.widget.TextView>(R.id.velocity_value_text_view_training_test).text.toString())
        // The r2 area appears once all four loads have a velocity.
        assertTrue(tests.get().findViewById<View>(R.id.r2_value_constraint_layout_equation_tests).isShown)

        shadowOf(tests.get()).clickMenuItem(R.id.save_equation_tests)
        // Two PUTs in total: the range of motion earlier and the equation now.
        waitUntil("the equation to be saved") { backend.requests.count { it == "PUT vitruveExercises/$exerciseId" } == 2 }
        waitUntil("the success message") { latestDialog.isShowing }
        assertEquals(listOf("95.92", "0.18"), listOf(tests.get().text(R.id.one_rep_max_weight_value_text_view_equation_tests),
            tests.get().text(R.id.one_rep_max_velocity_value_text_view_equation_tests)))
        latestDialog.dismiss()
        returnResult(info.get(), tests.get())
        returnResult(tab, info.get())

        val formula = JsonParser.parseString(request("GET", "exercises/$exerciseId")).asJsonObject["formulas"].asJsonArray
            .single().asJsonObject
        assertEquals(true, formula["createdWithVBTCam"].asBoolean)
        // The stored velocities are read as text, so "0.40" must keep its trailing zero.
        assertEquals(listOf("1.01", "0.81", "0.51", "0.40"), listOf("v1", "v2", "v3", "v4").map { formula["test"].asJsonObject[it].asString })
        assertEquals("%.3f".format(formula["r2"].asDouble), tab.text(R.id.r2_text_view_equation_one_rm))
    }

    @Test
    fun recordedLoadsOutliveARotationAndARestartAndAnEditedLoadChangesTheEquation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        registeredUser()
        benchPress()
        val tab = openEquationTab()
        shadowOf(tab).clickMenuItem(R.id.plus_button_equation_one_rep_max_menu)
        next(NewEquationInfoActivity::class.java).get().findViewById<View>(R.id.vbt_cam_button_new_equation_info).performClick()
        latestDialog.window!!.decorView.textView("Full test (four loads)")!!.performClick()
        latestDialog.findViewById<NumberPicker>(R.id.range_of_motion_number_picker_new_equations_info).value = 30
        (latestDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A var, because the controller is replaced when the screen is rebuilt from saved state.
        var tests = next(EquationTestsVBTCamActivity::class.java)
        enterWeight(tests.get(), R.id.very_light_test_include_equation_test, "20")
        captureRepetition(tests.get(), 12)
        val veryLight = tests.get().load(R.id.very_light_test_include_equation_test)
        assertTrue(veryLight, veryLight.endsWith(" 1.01"))

        // The screen is turned: the recorded load is still shown.
        tests.recreate()
        assertEquals(veryLight, tests.get().load(R.id.very_light_test_include_equation_test))

        // The app is killed in the background and the screen made again from its saved state.
        val state = Bundle()
        // The screen is paused, stopped and its state saved into the bundle, as before the process
        // is killed.
        tests.pause().stop().saveInstanceState(state)
        // A new controller with the same intent is built from that bundle; the old activity is no
        // longer used.
        tests = Robolectric.buildActivity(EquationTestsVBTCamActivity::class.java, tests.get().intent).setup(state)
        assertEquals(veryLight, tests.get().load(R.id.very_light_test_include_equation_test))
        listOf(
            Triple(R.id.light_test_include_equation_test, "40", 15),
            Triple(R.id.medium_test_include_equation_test, "60", 24),
            Triple(R.id.heavy_test_include_equation_test, "80", 30),
        ).forEach { (row, weight, frames) ->
            enterWeight(tests.get(), row, weight)
            captureRepetition(tests.get(), frames)
        }
        assertTrue(tests.get().load(R.id.heavy_test_include_equation_test).endsWith(" 0.40"))
        assertTrue(tests.get().findViewById<View>(R.id.r2_value_constraint_layout_equation_tests).isShown)
        // Keeps the current r2 so the wait below can tell when the equation is refitted.
        val r2 = tests.get().text(R.id.r2_value_text_view_equation_tests)

        // The medium load's velocity is typed in by hand: the equation follows it.
        tests.get().findViewById<View>(R.id.medium_test_include_equation_test).performLongClick()
        (latestDialog as AlertDialog).listView.performItemClick(null, 0, 0)
        val edit = next(EditEquationActivity::class.java).get()
        // The manual button opens a dialog for typing the load's velocity instead of picking a
        // repetition.
        edit.findViewById<View>(R.id.manual_button_edit_equation).performClick()
        latestDialog.findViewById<EditText>(R.id.velocity_edit_text_edit_equation_manually_dialog).setText("0.45")
        latestDialog.findViewById<View>(R.id.save_text_view_edit_equation_manually_dialog).performClick()
        edit.findViewById<View>(R.id.save_button_edit_equation).performClick()
        returnResult(tests.get(), edit)
        assertTrue(tests.get().load(R.id.medium_test_include_equation_test).endsWith(" 0.45"))
        // The row takes 0.45 first; r2 changes once the equation is refitted with it.
        waitUntil("the equation of the edited loads") { tests.get().text(R.id.r2_value_text_view_equation_tests) != r2 }
    }
}
