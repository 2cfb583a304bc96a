package fit.vitruve.vitruve.training

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonParser

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.weightPicker.WeightPickerInsideTrainingSummaryActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** T4 and T7: sets of repetitions from the encoder stand-in, then the training saved on the backend. */
class SetTest : EncoderJourney() {

    @Test
    fun theRepetitionsOfASetReachTheScreenAndTheSummary() {
        val summary = openTrainingSummary(weight = "80", onTheTab = ::connectTheEncoder)

        liftASet(summary, repetitions = 5, meanVelocity = 0.8)

        assertEquals(5, summary.findViewById<RecyclerView>(R.id.repetitions_recycler_view_training_summary).adapter!!.itemCount)
    }

    @Test
    fun setsAtTwoLoadsAreSavedAndFoundOnTheBackend() {
        val summary = openTrainingSummary(weight = "80", onTheTab = ::connectTheEncoder)
        liftASet(summary, repetitions = 4, meanVelocity = 0.8)
        summary.findViewById<View>(R.id.layout_current_load_training_summary_item).performClick()
        val picker = next(WeightPickerInsideTrainingSummaryActivity::class.java).get()
        picker.type("100")
        picker.findViewById<View>(R.id.ok_button_weight_picker).performClick()
        shadowOf(summary).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        liftASet(summary, repetitions = 3, meanVelocity = 0.6)

        summary.findViewById<View>(R.id.end_button_training_summary).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the training to be saved") { "POST trainingRecords" in backend.requests }

        val id = JsonParser.parseString(request("GET", "trainingRecords")).asJsonArray.single().asJsonObject["_id"].asString
        val sets = JsonParser.parseString(request("GET", "trainingRecords/$id")).asJsonObject["series"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(80, 100), sets.map { it["weight"].asInt })
        // Each repetition once, in the order lifted: 0.05 m/s slower each time.
        assertEquals(
            listOf(listOf(0.8, 0.75, 0.7, 0.65), listOf(0.6, 0.55, 0.5)),
            sets.map { set -> set["repetitions"].asJsonArray.map { it.asJsonObject["avgSpeed_2"].asDouble } }
        )
        waitUntil("the encoder's records") {
            listOf("PUT devices/.+/addRepetitions", "POST devices/.+/records").all { call -> backend.requests.any { it.matches(Regex(call)) } }
        }
    }
}
