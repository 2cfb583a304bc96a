/*
 * Drives the login screen from a fresh start for each outcome of email and password login. Each
 * test makes its account first, then calls openLogin, which signs out, starts the app and launches
 * the login screen. It then acts on the form and checks the outcome through next, which reads
 * started activities in order and fails on any other class. Dialogs are awaited by their text with
 * dialogSaying, and sent mails are read from StandInMailbox.sent.
 */
package fit.vitruve.vitruve.account

import android.content.DialogInterface
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.StandInMail
import com.google.firebase.auth.StandInMailbox

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.completeUserRegistration.CompleteUserRegistrationActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.verifyAccount.VerifyAccountActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Log in with email and password, and reset the password, from the app's start. */
class LoginTest : AccountTest() {

    @Test
    fun aWrongPasswordIsRefusedAndTheRightOneOpensTheMainMenu() {
        // The account must exist before openLogin, whose sign-out keeps any session from carrying
        // past the login screen.
        val email = registeredUser()
        val login = openLogin()

        logIn(login, email, "not-the-password")
        // The refusal shows as a dialog. It is dismissed before retrying on the same login
        // activity, which stays open.
        dialogSaying(string(R.string.vitruve_authentication_error)).dismiss()
        logIn(login, email)

        // next reads started activities in order, so a screen started by the refused attempt would
        // come first and fail this check.
        next(MainMenuBottomNavigationActivity::class.java)
        assertEquals(email, FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun anUnverifiedEmailGoesToVerificationAndAnUnknownUserToRegistration() {
        val unverified = newEmail()
        // Created in Firebase only and never verified, so logging in must route it to
        // verification.
        completed(FirebaseAuth.getInstance().createUserWithEmailAndPassword(unverified, PASSWORD))
        val unregistered = verifiedAccount()
        val login = openLogin()

        logIn(login, unverified)
        // The verification screen gets the email that was typed as its "EMAIL" extra.
        assertEquals(unverified, next(VerifyAccountActivity::class.java).getStringExtra("EMAIL"))

        // Same login activity, second attempt. The verified account is unknown to the backend, so
        // registration comes next.
        logIn(login, unregistered)
        next(CompleteUserRegistrationActivity::class.java)
    }

    @Test
    fun theEmptyFormCannotBeSent() {
        val login = openLogin()

        login.type(R.id.email_text_field_login, "")
        login.type(R.id.password_text_field_login, "")

        // With both fields empty the button stays disabled, so no request can be sent.
        assertFalse(login.findViewById<android.view.View>(R.id.login_button_login).isEnabled)
    }

    @Test
    fun resettingThePasswordMailsTheAccount() {
        val email = registeredUser()
        val login = openLogin()

        login.findViewById<android.view.View>(R.id.password_reset_button_login).performClick()
        // Cast to AlertDialog to reach its positive button.
        val dialog = dialogSaying(string(R.string.vitruve_reset_password_message)) as androidx.appcompat.app.AlertDialog
        // single() fails unless the dialog holds exactly one text field.
        dialog.window!!.decorView.all().filterIsInstance<EditText>().single().setText(email)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        dialogSaying(string(R.string.vitruve_reset_password_action_success)).dismiss()
        // The last mail must be exactly one password reset to this address in "en".
        assertEquals(StandInMail(email, StandInMail.Kind.PASSWORD_RESET, "en"), StandInMailbox.sent.last())

        // Done on the keyboard sends too, without the space a keyboard leaves after a word.
        login.findViewById<android.view.View>(R.id.password_reset_button_login).performClick()
        val field = dialogSaying(string(R.string.vitruve_reset_password_message)).window!!.decorView.all().filterIsInstance<EditText>().single()
        field.setText("$email ")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        dialogSaying(string(R.string.vitruve_reset_password_action_success))
        // Two resets reached the exact address, the button's and Done's, so the trailing space was
        // dropped before sending.
        assertEquals(2, StandInMailbox.sent.count { it.to == email && it.kind == StandInMail.Kind.PASSWORD_RESET })
    }
}
