/*
 * Checks the Equation tab against equations seeded on the backend. Each test seeds the user's
 * Bench press through benchPress and formula, then walks openEquationTab and compares the shown
 * text with the fixture's numbers. The fixture always uses a = 0, b = -100 and c = 120 with loads
 * 20 to 80 kg and a 1RM of 100 kg. The second test changes the favourite and reads the backend
 * back. The third follows the new-equation screen to its force-velocity explanation.
 */
package fit.vitruve.vitruve.equations

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.LineChart
import com.google.gson.JsonParser

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.changeFavouriteEquation.ChangeFavouriteEquationActivity
import fit.vitruve.vitruve.presentation.views.forceVelocityProfileInfo.ForceVelocityProfileInfoActivity
import fit.vitruve.vitruve.presentation.views.newEquationInfoActivity.NewEquationInfoActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Equation tab, changing the favourite equation, the force-velocity profile. */
class EquationTabTest : EquationJourney() {

    @Test
    fun theTabShowsTheFavouriteEquationItsTestsAndChart() {
        registeredUser()
        // The name is only a label; the equation's date comes from the day argument, which
        // defaults to 1.
        benchPress(formula("12-05-2024", "0.998", favourite = true))

        val tab = openEquationTab()

        assertEquals("0.998", tab.text(R.id.r2_text_view_equation_one_rm))
        assertEquals("Almost perfect equation", tab.text(R.id.r2_description_text_view_equation_one_rm))
        // b = -100 and c = 120 are printed with three decimals. The zero quadratic term does not
        // appear.
        assertEquals("y = -100.000x + 120.000", tab.text(R.id.exercise_formula_text_view_equation_one_rm))
        assertEquals("Linear", tab.text(R.id.rect_type_value_text_view_equation_one_rm))
        // The heavy item takes the fixture's fourth load, a4 = 80 and v4 = 0.4.
        val heavy = tab.findViewById<View>(R.id.heavy_test_item_equation_one_rep_max)
        assertEquals("80", heavy.findViewById<TextView>(R.id.lift_weight_text_view_equation_test_percentage).text)
        assertEquals("0.4", heavy.findViewById<TextView>(R.id.velocity_text_view_equation_test_percentage).text)
        // Five points: the four loads plus the 1RM pair a5 = 100, v5 = 0.2.
        assertEquals(5, tab.findViewById<LineChart>(R.id.exercise_test_line_chart_equation_one_rm).data.dataSets[0].entryCount)
    }

    @Test
    fun anotherEquationBecomesTheFavouriteOne() {
        registeredUser()
        // The second equation gets day 2 so the app can tell it from the first. It is flagged as
        // made with the camera, which changes its type label below.
        val id = benchPress(formula("old", "0.950", favourite = true), formula("new", "0.990", favourite = false, day = 2, camera = true))["_id"].asString
        val tab = openEquationTab()
        assertEquals("0.950", tab.text(R.id.r2_text_view_equation_one_rm))

        tab.findViewById<View>(R.id.change_exercise_formula_image_view_equation_one_rep_max).performClick()
        val change = next(ChangeFavouriteEquationActivity::class.java)
        val list = change.get().findViewById<RecyclerView>(R.id.equations_recycler_view_change_favourite_equation)
        // Scrolls first, because a holder exists only for a position that is laid out. The test
        // relies on the new equation sitting at adapter position 2.
        list.scrollToPosition(2)
        waitUntil("the second equation") { list.findViewHolderForAdapterPosition(2) != null }
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        change.get().findViewById<View>(R.id.select_button_change_favourite_equation).performClick()
        returnResult(tab, change.get())

        assertEquals("0.990", tab.text(R.id.r2_text_view_equation_one_rm))
        // The camera flag of the newly chosen equation adds the "Vbt cam - " prefix to its type.
        assertEquals("Vbt cam - Linear", tab.text(R.id.rect_type_value_text_view_equation_one_rm))
        val saved = JsonParser.parseString(request("GET", "exercises/$id")).asJsonObject["formulas"].asJsonArray
        // Read from the backend: the change is stored, and exactly one equation, the new one,
        // keeps the favourite flag.
        assertEquals(listOf("new"), saved.map { it.asJsonObject }.filter { it["isFavourite"].asBoolean }.map { it["name"].asString })
    }

    @Test
    fun theNewEquationScreenExplainsTheForceVelocityProfile() {
        registeredUser()
        val tab = openEquationTab()

        shadowOf(tab).clickMenuItem(R.id.plus_button_equation_one_rep_max_menu)
        shadowOf(next(NewEquationInfoActivity::class.java).get()).clickMenuItem(R.id.more_info_new_equation)
        val info = next(ForceVelocityProfileInfoActivity::class.java).get()

        val text = info.text(R.id.info_text_view_force_velocity_profile_info)
        // The whole text is passed as the message, so a failure prints what the screen actually
        // says.
        assertTrue(text, text.contains("with a 1RM of about 100 kg, start at 60 kg and end at 65 to 70 kg"))
    }
}
