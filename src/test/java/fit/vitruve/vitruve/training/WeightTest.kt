/*
 * Checks that the weight picker's OK button is disabled and starts nothing before a weight is
 * typed, and that a typed weight adjusted by the 2.5 button reaches the training summary.
 */
package fit.vitruve.vitruve.training

import android.view.View
import android.widget.TextView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.trainingSummary.TrainingSummaryActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

import java.math.BigDecimal

/** The lift weight is entered on the picker, which refuses an empty weight. */
class WeightTest : TrainingJourney() {

    @Test
    fun anEmptyWeightIsRefusedAndATypedOneOpensTheSummary() {
        val picker = openWeightPicker()
        val ok = picker.findViewById<View>(R.id.ok_button_weight_picker)

        assertFalse(ok.isEnabled)
        // This call empties the queue of earlier starts, so the next look shows only what the
        // click on the disabled button started.
        startedActivities()
        ok.performClick()
        assertEquals(emptyList<String>(), startedActivities())

        picker.type("82")
        // 82 is typed and then raised by 2.5, which gives 84.5 on the display.
        picker.findViewById<View>(R.id.add_two_point_five_button_weight_picker).performClick()
        assertEquals("84.5", picker.findViewById<TextView>(R.id.weight_display_text_view_weight_picker).text.toString())
        ok.performClick()
        val summary = next(TrainingSummaryActivity::class.java).get()
        // compareTo ignores scale, so 84.5 and 84.50 both pass, unlike with equals.
        assertEquals(0, BigDecimal("84.5").compareTo(summary.intentData.liftWeightInKilograms))
    }
}
