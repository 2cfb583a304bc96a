/*
 * Runs the VBT camera flow from the new-equation info screen. chooseTest opens the test picker and
 * picks an entry by its text. The first test shows that an exercise without a formula refuses the
 * quick test, while the full test still stores the range of motion, converted from imperial. The
 * second records one take at 60 kg, marks 24 frames, and checks the computed 1RM on the review
 * screen, in the saved training record and in the tab the main menu returns to. Backend data is
 * set up and read back through request and the EquationJourney helpers.
 */
package fit.vitruve.vitruve.quicktest

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.equations.EquationJourney
import fit.vitruve.vitruve.presentation.views.enterWeight.EnterWeightActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.newEquationInfoActivity.NewEquationInfoActivity
import fit.vitruve.vitruve.presentation.views.quickTestReviewScreen.QuickTestReviewScreenActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * One load lifted before the camera, its repetition marked on the video; the exercise's
 * equation gives the one-repetition maximum, which is saved as a camera training.
 */
class QuickTestTest : EquationJourney() {

    /**
     * Clicks the camera button and then the entry whose text is test in the dialog that opens; the
     * picker must close on that choice.
     */
    private fun chooseTest(info: Activity, test: String) {
        info.findViewById<View>(R.id.vbt_cam_button_new_equation_info).performClick()
        val tests = ShadowDialog.getLatestDialog()
        tests.window!!.decorView.textView(test)!!.performClick()
        assertFalse(tests.isShowing)
    }

    private fun chooseQuickTest(info: Activity) = chooseTest(info, "Quick test (one load)")

    @Test
    fun anExerciseWithoutAnEquationHasOnlyTheFullTest() {
        registeredUser()
        // The user's unit is set to imperial on the backend before the tab opens, which is why the
        // range shows in feet below.
        request("PUT", "users", """{"measuresUnit":"IMPERIAL"}""")
        val exerciseId = benchPress()["_id"].asString
        shadowOf(openEquationTab()).clickMenuItem(R.id.plus_button_equation_one_rep_max_menu)
        val info = next(NewEquationInfoActivity::class.java).get()
        chooseQuickTest(info)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.vitruve_vbt_cam_quick_test_missing_formula),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // generateSequence drains the started intents until null, so this holds only if no
        // enter-weight screen was started for the refused quick test.
        assertTrue(generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .none { it.component?.className == EnterWeightActivity::class.java.name })

        // The full test needs none; its range of motion of 1.31 ft is kept as 40 cm.
        chooseTest(info, "Full test (four loads)")
        val rom = ShadowDialog.getLatestDialog() as AlertDialog
        rom.findViewById<NumberPicker>(R.id.range_of_motion_number_picker_new_equations_info)!!.value = 30
        rom.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The save runs in the background, so the test waits for the PUT before reading the
        // exercise back.
        waitUntil("the range of motion to be saved") { "PUT vitruveExercises/$exerciseId" in backend.requests }
        // The stored vbtCamRom is in centimetres, 40, whatever unit the user sees.
        assertEquals(40, JsonParser.parseString(request("GET", "exercises/$exerciseId")).asJsonObject["vbtCamRom"].asInt)
    }

    @Test
    fun oneRecordedRepetitionGivesTheOneRepMaxThatIsSaved() {
        // The camera permission is granted up front because this test goes on to record a take.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        registeredUser()
        val exerciseId = benchPress(formula("Bench", "0.99", true))["_id"].asString
        val tab = openEquationTab()
        shadowOf(tab).clickMenuItem(R.id.plus_button_equation_one_rep_max_menu)
        val info = next(NewEquationInfoActivity::class.java).get()

        // The quick test over the exercise's range of motion, 40 cm.
        chooseQuickTest(info)
        val rom = ShadowDialog.getLatestDialog() as AlertDialog
        rom.findViewById<NumberPicker>(R.id.range_of_motion_number_picker_new_equations_info)!!.value = 30
        rom.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val enterWeight = next(EnterWeightActivity::class.java).get()
        // 60 kg is the load of the single lift, the maxWeightRecord checked at the end.
        enterWeight.findViewById<EditText>(R.id.edit_text_enter_weight).setText("60")
        enterWeight.findViewById<View>(R.id.start_button_enter_weight).performClick()

        // 0.4 m in 24 frames of 33 ms: 0.51 m/s, 69 % of the 1RM by the equation: 86.96 kg.
        val take = recordATake()
        take.get().findViewById<View>(R.id.next_button_vbt_cam).performClick()
        // Turning the phone keeps the video and the marked start.
        val capture = take.recreate().get()
        // Each click steps one frame past the marked start, so 24 clicks at 33 ms span 0.792 s,
        // and 0.4 m over 0.792 s gives 0.505 m/s.
        repeat(24) { capture.findViewById<View>(R.id.next_frame_button_video_controls).performClick() }
        capture.findViewById<View>(R.id.next_button_vbt_cam).performClick()
        // Hands the capture's result back to the enter-weight screen; the review is then awaited
        // as the next started activity.
        returnResult(enterWeight, capture)

        val review = next(QuickTestReviewScreenActivity::class.java).get()
        assertEquals("86.96", review.text(R.id.one_rep_max_value_text_view_quick_test_review))
        // The weight to lift starts at 80 % of that.
        assertEquals("69.57 kg", review.text(R.id.weight_to_lift_text_view_quick_test_review))
        shadowOf(review).clickMenuItem(R.id.save_action_quick_test_review_menu)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the training to be saved") { "POST trainingRecords" in backend.requests }
        waitUntil("the success message") { ShadowDialog.getLatestDialog().isShowing }
        // Dismissing the success message returns to the main menu, which must open on the equation
        // tab.
        ShadowDialog.getLatestDialog().dismiss()
        val mainMenu = next(MainMenuBottomNavigationActivity::class.java).get()
        assertEquals(R.id.navigation_equation_rm, mainMenu.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_main_menu).selectedItemId)

        // single() fails unless exactly one training record was saved.
        val training = JsonParser.parseString(request("GET", "trainingRecords")).asJsonArray.single().asJsonObject
        assertEquals(exerciseId, training["exercise"].asString)
        assertEquals(true, training["createdWithVBTCam"].asBoolean)
        // Each value is formatted to two decimals and loses a trailing .00, so 60.0 reads as 60
        // and 0.505 reads as 0.51.
        assertEquals(listOf("60", "0.51", "86.96"), listOf("maxWeightRecord", "avgSpeedRecord", "maxRm").map { "%.2f".format(training[it].asDouble).removeSuffix(".00") })
    }
}
