/*
 * Finishes registration for a verified account, either unknown to the backend or registered only
 * in part. Each test logs in from a fresh start, launches the registration form the login screen
 * opens, and fills it with type and pick. It waits for the complete button to enable, which the
 * form does after the fields change. It then checks the main menu opens and what the session user
 * or the backend's last request holds.
 */
package fit.vitruve.vitruve.account

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.TextView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.UserGender
import fit.vitruve.vitruve.data.models.user.UserSport
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.views.completeUserRegistration.CompleteUserRegistrationActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.math.BigDecimal

/**
 * Complete the registration of an account the backend does not know yet, or of one it knows only
 * in part, from the app's start.
 */
class RegistrationTest : AccountTest() {

    @Test
    fun theCompletedFormRegistersTheUserAndOpensTheMainMenu() {
        val email = verifiedAccount()
        val login = openLogin()
        logIn(login, email)
        val form = launch(CompleteUserRegistrationActivity::class.java, next(CompleteUserRegistrationActivity::class.java)).get()
        val complete = form.findViewById<View>(R.id.complete_registration_button_registration)

        form.type(R.id.name_text_field_registration, "Sam")
        // Gender entry 1 becomes UserGender.FEMALE in the saved user below.
        form.pick(R.id.gender_text_field_registration, 1)
        form.pick(R.id.system_of_measurement_text_field_registration, 0)
        form.type(R.id.height_text_field_registration, "175")
        form.type(R.id.body_weight_text_field_registration, "")
        form.pick(R.id.profile_type_text_field_registration, 0)
        form.type(R.id.sport_text_field_registration, "Boxing")
        // Every field but body weight is filled, and the empty weight alone keeps the form from
        // being sent.
        assertFalse(complete.isEnabled)
        form.type(R.id.body_weight_text_field_registration, "70")
        // Enabling may come after the text change, so the button is polled, not read once.
        waitUntil("the form to be valid") { complete.isEnabled }
        complete.performClick()

        next(MainMenuBottomNavigationActivity::class.java)
        val user = getInjected(SessionData::class).user
        // compareTo gives 0 when the saved weight equals 70, whatever its scale.
        assertEquals(listOf("Sam", UserGender.FEMALE, listOf(UserSport.BOXING), 0), listOf(user.name, user.gender, user.sports, user.getCurrentWeight().value.compareTo(BigDecimal(70))))
        assertEquals(email, user.email)
    }

    @Test
    fun aPartlyRegisteredUserIsPrefilledAndDoneOnTheSportUpdatesTheUser() {
        val email = verifiedAccount()
        // Registers name, sport, units and profile type but no gender, height or weight, so the
        // backend knows the user only in part.
        request("POST", "register", """{"name":"Kim","sports":["POWERLIFTING"],"measuresUnit":"METRIC","profileType":"ATHLETE","type":"password"}""")
        val login = openLogin()
        logIn(login, email)
        val form = launch(CompleteUserRegistrationActivity::class.java, next(CompleteUserRegistrationActivity::class.java)).get()
        val system = form.findViewById<AutoCompleteTextView>(R.id.system_of_measurement_text_field_registration)
        // The measurement field fills from the backend's partial user, so its text signals that
        // prefilling has finished.
        waitUntil("the form to be prefilled") { system.text.isNotEmpty() }

        form.pick(R.id.gender_text_field_registration, 1)
        form.type(R.id.height_text_field_registration, "175")
        form.type(R.id.body_weight_text_field_registration, "70")
        waitUntil("the form to be valid") { form.findViewById<View>(R.id.complete_registration_button_registration).isEnabled }
        // Done on the sport field submits the form in place of the button.
        form.findViewById<TextView>(R.id.sport_text_field_registration).onEditorAction(EditorInfo.IME_ACTION_DONE)

        next(MainMenuBottomNavigationActivity::class.java)
        // A partly known user is updated with "PUT users", not registered again. The measurement
        // list still offers its 2 entries.
        assertEquals(listOf("PUT users", 2), listOf(backend.requests.last(), system.adapter.count))
    }
}
