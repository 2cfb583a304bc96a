/*
 * Signs in with Google, Facebook and Apple from the login screen. Each provider button starts a
 * page, and answer takes that page's intent, lets a second pass, and returns RESULT_OK with data
 * built from it to the login screen. The flow then goes on as after a provider's real result.
 * PlayServicesPresent makes the Play services check pass for the whole class, so the Google button
 * starts its page. Known users reach the main menu, new Facebook users verify by mail, and a new
 * Apple ID goes to registration.
 */
package fit.vitruve.vitruve.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.StandInMail
import com.google.firebase.auth.StandInMailbox

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.completeUserRegistration.CompleteUserRegistrationActivity
import fit.vitruve.vitruve.presentation.views.login.LoginActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.verifyAccount.VerifyFacebookAccountActivity

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Google, Facebook (with the Facebook variant of verifying the email) and Apple sign-in from the app's start. The providers' own pages
 * answer as the real SDKs' activities do: a result intent handed back to the login screen.
 */
@Config(shadows = [ThirdPartyLoginTest.PlayServicesPresent::class])
class ThirdPartyLoginTest : AccountTest() {

    /** Where the job runs, Google Play services are installed. */
    @Implements(GoogleApiAvailability::class)
    class PlayServicesPresent {
        /**
         * Robolectric runs this in place of the real method, so every availability check in this
         * class reports success.
         */
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    /** The provider's page that the button opened answers [data], as the SDK's own activity would. */
    private fun LoginActivity.answer(data: (Intent) -> Intent) {
        // The page is the next started activity; its intent is passed to data so the answer can
        // read the request inside it.
        val page = nextStartedActivity("the sign-in page")
        // A person takes a moment on the page; meanwhile the sign-out that the button began ends.
        val read = System.currentTimeMillis() + 1000
        // Polled until a second has passed, so work queued by the button finishes before the
        // result comes.
        waitUntil("the page to be read") { System.currentTimeMillis() > read }
        // Delivered as a result to the login screen for the request the page was started with.
        shadowOf(this).receiveResult(page, Activity.RESULT_OK, data(page))
    }

    @Test
    fun googleSignsInAKnownUser() {
        val email = registeredUser()
        val login = openLogin()

        login.findViewById<View>(R.id.google_sign_in_button_login).performClick()
        // Carries the registered email as the signed-in account.
        val account = GoogleSignInAccount.zaa("1", email, email, "Alex", null, null, null, Long.MAX_VALUE / 2000, "1", emptySet())
        // These extras carry the account and a success status.
        login.answer { Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS) }

        next(MainMenuBottomNavigationActivity::class.java)
        assertEquals(email, FirebaseAuth.getInstance().currentUser?.email)
    }

    private fun facebookLogin(email: String): LoginActivity {
        val login = openLogin()
        login.findViewById<View>(R.id.facebook_login_button_login).performClick()
        login.answer { page ->
            val request = page.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)
            // The token's first value and permissions include email, which the app needs to see
            // the user's address.
            val token = AccessToken(email, FacebookSdk.getApplicationId(), "10", listOf("email", "public_profile"), null, null, null, null, null, null)
            Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token))
        }
        return login
    }

    @Test
    fun facebookSignsInAKnownUserAndANewOneVerifiesTheEmail() {
        // A known user goes straight to the main menu.
        facebookLogin(registeredUser())
        next(MainMenuBottomNavigationActivity::class.java)

        val newcomer = newEmail("facebook")
        val login = facebookLogin(newcomer)
        // An unknown Facebook email must first verify it.
        val request = next(VerifyFacebookAccountActivity::class.java)
        // Turning the phone rebuilds the screen, which must not mail again.
        val verify = launch(VerifyFacebookAccountActivity::class.java, request).recreate().get()
        verify.findViewById<View>(R.id.resendEmailButton).performClick()
        dialogSaying(string(R.string.vitruve_verify_account_resend_verification_email_success))
        assertEquals(StandInMail(newcomer, StandInMail.Kind.VERIFY_EMAIL, "en"), StandInMailbox.sent.last())
        // Two mails: one on reaching verification and the resend. A mail sent again on recreation
        // would make 3.
        assertEquals(2, StandInMailbox.sent.count { it.to == newcomer })

        StandInMailbox.openVerificationLink(newcomer)
        verify.findViewById<View>(R.id.continue_button_verify_account).performClick()
        // Handed back to the login screen, which started verification with this request.
        shadowOf(login).receiveResult(request, shadowOf(verify).resultCode, shadowOf(verify).resultIntent)
        next(CompleteUserRegistrationActivity::class.java)
    }

    @Test
    fun appleSignsInAndANewAppleIdCompletesTheRegistration() {
        // The Apple sign-in reports this email as the Apple ID's address.
        StandInMailbox.appleIdEmail = newEmail("apple")
        val login = openLogin()

        login.findViewById<View>(R.id.apple_sign_in_button_login).performClick()

        next(CompleteUserRegistrationActivity::class.java)
        assertEquals(StandInMailbox.appleIdEmail, FirebaseAuth.getInstance().currentUser?.email)
        // Set back to null once the checks have passed.
        StandInMailbox.appleIdEmail = null
    }
}
