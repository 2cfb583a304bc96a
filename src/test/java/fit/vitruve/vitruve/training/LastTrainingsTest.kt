/*
 * Checks the summary's dialog of the last trainings at the current weight. The first test posts
 * two training records at weight 80 for the summary's exercise, opens the dialog from the menu and
 * expects the request for the exercise's last three trainings, then the two velocities with the
 * later record first and the third row hidden. The second test reaches the summary through the
 * weight picker so it keeps the controller, then re-creates the screen and expects no dialog
 * fragment left. The dialog is found by its fragment tag and polled with waitUntil, since its
 * contents arrive from the backend.
 */
package fit.vitruve.vitruve.training

import android.os.Looper
import android.view.View
import android.widget.TextView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.trainingSummary.TrainingSummaryActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The summary shows the best velocity of the last trainings at the same weight. */
class LastTrainingsTest : TrainingJourney() {

    @Test
    fun theLastTrainingsAtThisWeightAreListed() {
        val summary = openTrainingSummary(weight = "80")
        val exercise = summary.intentData.exercise
        // Two records, each with one concentric repetition whose mpv_2 and avgSpeed_2 are both the
        // given velocity; the second has the larger seconds value, so it is the later one.
        for ((day, velocity) in listOf(1_700_000_000 to "0.61", 1_700_100_000 to "0.74")) request(
            "POST", "trainingRecords",
            """{"startDate":{"_seconds":$day,"_nanoseconds":0},"exercise":"${exercise.id}","exerciseId":"${exercise.uniqueName}",
            "maxWeightRecord":80,"series":[{"weight":80,"timestamp":{"_seconds":$day,"_nanoseconds":0},"repetitions":[
            {"rom":50,"mpv_2":$velocity,"avgSpeed_2":$velocity,"type":"C","timestamp":{"_seconds":$day,"_nanoseconds":0}}]}]}"""
        )

        shadowOf(summary).clickMenuItem(R.id.last_three_trainings_training_summary_menu)
        var dialog: View? = null
        waitUntil("the last trainings") {
            // The view is kept for the assertions; isShown is true only once the dialog's layout
            // is attached and visible.
            dialog = summary.supportFragmentManager.findFragmentByTag("lastTrainingsInfoDialogFragment")?.view
            dialog?.findViewById<View>(R.id.last_trainings_constraint_layout_trainings_info)?.isShown == true
        }

        // The dialog's data comes from the exercise's lastThreeTrainings endpoint, addressed by
        // its uniqueName.
        assertTrue(backend.requests.any { it.endsWith("/exercise/${exercise.uniqueName}/lastThreeTrainings") })
        // The later record's 0.74 comes first and the earlier 0.61 second.
        assertEquals("0.74 m/s", dialog!!.findViewById<TextView>(R.id.first_repetition_mpv_text_view_last_trainings_info).text.toString())
        assertEquals("0.61 m/s", dialog!!.findViewById<TextView>(R.id.second_repetition_mpv_text_view_last_trainings_info).text.toString())
        // Only two trainings exist, so the row for a third is gone.
        assertEquals(View.GONE, dialog!!.findViewById<View>(R.id.third_repetition_flow_last_trainings_info).visibility)
    }

    @Test
    fun theDialogClosesWhenTheSystemRecreatesIt() {
        val picker = openWeightPicker()
        picker.type("80")
        picker.findViewById<View>(R.id.ok_button_weight_picker).performClick()
        // The summary is taken as a controller here, as recreate needs one.
        val summary = next(TrainingSummaryActivity::class.java)
        shadowOf(summary.get()).clickMenuItem(R.id.last_three_trainings_training_summary_menu)
        waitUntil("the last trainings") {
            summary.get().supportFragmentManager.findFragmentByTag("lastTrainingsInfoDialogFragment")?.view?.isShown == true
        }

        // A rotation re-creates the screen, and the framework re-creates the dialog without its data.
        summary.recreate()
        // Runs the work the re-creation posts, so the assertion sees its end state.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(summary.get().supportFragmentManager.findFragmentByTag("lastTrainingsInfoDialogFragment"))
    }
}
