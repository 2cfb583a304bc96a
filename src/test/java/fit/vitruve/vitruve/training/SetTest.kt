/*
 * Lifts two sets with the encoder and saves the training. Before the summary opens, the squat is
 * looked up on the backend and given a formula, so each repetition has a 1RM. The first set lifts
 * 4 repetitions at weight 80; the weight is then set to 100 through the picker and eccentric
 * repetitions switched on in settings, each result handed back to the summary by hand, and the
 * second set lifts 3 repetitions read as 6. The test then checks the chart's colours and the
 * summary's rows, ends the training, and checks the saved record, the locally stored best 1RM,
 * each set's repetitions and the encoder's uploads.
 */
package fit.vitruve.vitruve.training

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.BarChart

import com.google.gson.JsonParser

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.views.trainingSettings.TrainingSettingsActivity
import fit.vitruve.vitruve.presentation.views.weightPicker.WeightPickerInsideTrainingSummaryActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sets from the encoder stand-in, the second with eccentric repetitions on, then the training saved. */
class SetTest : EncoderJourney() {

    @Test
    fun setsAtTwoLoadsAreSavedAndFoundOnTheBackend() {
        // The squat has an equation, so each repetition has a 1RM: higher in the first set than in the second.
        var squatId = ""
        // Runs on the main menu before the summary opens: the squat is the exercise whose
        // exerciseId is BSQ in the list the endpoint returns.
        val summary = openTrainingSummary(weight = "80") { mainMenu ->
            val squat = JsonParser.parseString(request("GET", "exercisesCreatingThemIfNecessary")).asJsonArray
                .map { it.asJsonObject }.first { it["exerciseId"].asString == "BSQ" }
            squatId = squat["_id"].asString
            // Stores one favourite formula on the squat; its numbers matter only in giving each
            // repetition a 1RM.
            request("PUT", "vitruveExercises/$squatId",
                """{"formulas":[{"name":"squat","a":0,"b":-100,"c":120,"r2":0.99,"isFavourite":true}]}""")
            connectTheEncoder(mainMenu)
        }
        // liftASet waits until the screen counts 4 repetitions, then ends the set and passes it to
        // the summary.
        liftASet(summary, repetitions = 4, meanVelocity = 0.8)
        summary.findViewById<View>(R.id.layout_current_load_training_summary_item).performClick()
        val picker = next(WeightPickerInsideTrainingSummaryActivity::class.java).get()
        picker.type("100")
        picker.findViewById<View>(R.id.ok_button_weight_picker).performClick()
        // The picker's result reaches the summary, so the next set is at 100.
        shadowOf(summary).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        summary.findViewById<View>(R.id.settings_button_training_summary).performClick()
        val settings = next(TrainingSettingsActivity::class.java).get()
        // The switch is pressed, then toggled, as by a touch; the dialog that follows is confirmed
        // to keep eccentric repetitions on.
        settings.findViewById<SwitchCompat>(R.id.show_eccentric_reps_switch_training_settings).run { isPressed = true; toggle() }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the confirmation posted before the settings result is read.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(summary).receiveResult(settings.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        // 6 readings: each of the 3 concentric repetitions is followed by an eccentric one on the
        // screen's counter.
        val screen = liftASet(summary, repetitions = 3, meanVelocity = 0.6, readings = 6)

        // Eccentric on: each concentric bar is followed by its eccentric one, in purple.
        val purple = ResourcesCompat(screen).getColorFromAttr(R.attr.vitruvePurple)
        val bars = screen.findViewById<BarChart>(R.id.repetitions_bar_char_training_screen).data.dataSets[0].colors
        // Every second bar is purple: C, E, C, E, C, E.
        assertEquals(listOf(false, true, false, true, false, true), bars.map { it == purple })
        // 4 rows from the first set plus 6 from the second, eccentric ones included.
        assertEquals(4 + 6, summary.findViewById<RecyclerView>(R.id.repetitions_recycler_view_training_summary).adapter!!.itemCount)

        summary.findViewById<View>(R.id.end_button_training_summary).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polls until the training's POST reaches the backend, as saving runs after the dialog.
        waitUntil("the training to be saved") { "POST trainingRecords" in backend.requests }

        // single: exactly one training was saved.
        val training = JsonParser.parseString(request("GET", "trainingRecords")).asJsonArray.single().asJsonObject
        // The stored best 1RM is the training's, the first set's here, not the last set's.
        val storedMaxRm = AppPreferencesFactory.create(summary).getMaxRm(getInjected<SessionData>().user.id, squatId)!!
        // Compared to within 1e-6, as both are doubles.
        assertEquals(training["maxRm"].asDouble, storedMaxRm, 1e-6)
        assertEquals(false, training["createdWithVBTCam"].asBoolean)
        val id = training["_id"].asString
        val sets = JsonParser.parseString(request("GET", "trainingRecords/$id")).asJsonObject["series"].asJsonArray.map { it.asJsonObject }
        // The sets keep the order and weights they were lifted at.
        assertEquals(listOf(80, 100), sets.map { it["weight"].asInt })
        // Each repetition once, in the order lifted: 0.05 m/s slower each time; with eccentric on, its
        // eccentric phase after it.
        assertEquals(
            listOf(listOf("C 0.8", "C 0.75", "C 0.7", "C 0.65"), listOf("C 0.6", "E 0.6", "C 0.55", "E 0.55", "C 0.5", "E 0.5")),
            sets.map { set -> set["repetitions"].asJsonArray.map { it.asJsonObject.let { r -> "${r["type"].asString} ${r["avgSpeed_2"].asDouble}" } } }
        )
        // Polls until both encoder calls arrive; the device id in their paths is matched by the
        // regex.
        waitUntil("the encoder's records") {
            listOf("PUT devices/.+/addRepetitions", "POST devices/.+/records").all { call -> backend.requests.any { it.matches(Regex(call)) } }
        }
    }
}
