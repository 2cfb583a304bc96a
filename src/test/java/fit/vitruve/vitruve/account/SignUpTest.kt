/*
 * Follows a new account from the login screen through sign-up and email verification to
 * registration. The login screen starts sign-up, and sign-up starts verification, and each request
 * intent is kept. After the link is opened, returnResult hands each screen's result back to the
 * one that started it, innermost first, as finishing activities would. Mails are read from
 * StandInMailbox.sent.
 */
package fit.vitruve.vitruve.account

import android.app.Activity
import android.view.View

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.StandInMail
import com.google.firebase.auth.StandInMailbox

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.completeUserRegistration.CompleteUserRegistrationActivity
import fit.vitruve.vitruve.presentation.views.signUp.SignUpActivity
import fit.vitruve.vitruve.presentation.views.verifyAccount.VerifyAccountActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sign up, then verify the email, from the app's start. */
class SignUpTest : AccountTest() {

    /** Hands [from]'s result back to [to], which started it with [request]. */
    private fun returnResult(from: Activity, to: Activity, request: android.content.Intent) =
        shadowOf(to).receiveResult(request, shadowOf(from).resultCode, shadowOf(from).resultIntent)

    @Test
    fun aNewAccountIsVerifiedByMailAndLogsInToCompleteTheRegistration() {
        val email = newEmail("new")
        val login = openLogin()
        login.findViewById<View>(R.id.sign_up_button_login).performClick()
        // The request is kept so the sign-up result can be returned against it later.
        val signUpRequest = next(SignUpActivity::class.java)
        val signUp = launch(SignUpActivity::class.java, signUpRequest).get()

        signUp.type(R.id.email_text_field_sign_up, email)
        signUp.type(R.id.password_text_field_sign_up, PASSWORD)
        signUp.type(R.id.repeat_password_text_field_sign_up, "$PASSWORD-typo")
        // Mismatched passwords keep the sign-up button disabled.
        assertTrue(!signUp.findViewById<View>(R.id.sign_up_button_sign_up).isEnabled)
        signUp.type(R.id.repeat_password_text_field_sign_up, PASSWORD)
        signUp.findViewById<View>(R.id.sign_up_button_sign_up).performClick()

        val verifyRequest = next(VerifyAccountActivity::class.java)
        // Reaching verification has already mailed one verification link.
        assertEquals(StandInMail(email, StandInMail.Kind.VERIFY_EMAIL, "en"), StandInMailbox.sent.last())
        val verify = launch(VerifyAccountActivity::class.java, verifyRequest).get()
        verify.findViewById<View>(R.id.resendEmailButton).performClick()
        dialogSaying(string(R.string.vitruve_verify_account_resend_verification_email_success))
        // Two verification mails: the one sent on sign-up and the resent one.
        assertEquals(2, StandInMailbox.sent.count { it.to == email && it.kind == StandInMail.Kind.VERIFY_EMAIL })

        // Marks the email verified, so continuing can go on past verification.
        StandInMailbox.openVerificationLink(email)
        verify.findViewById<View>(R.id.continue_button_verify_account).performClick()
        // Verification answers sign-up first, then sign-up answers login, in the reverse order of
        // their starts.
        returnResult(verify, signUp, verifyRequest)
        returnResult(signUp, login, signUpRequest)

        // Once verified and signed in, the unknown user is sent on to registration.
        next(CompleteUserRegistrationActivity::class.java)
        assertEquals(email, FirebaseAuth.getInstance().currentUser?.email)
    }
}
