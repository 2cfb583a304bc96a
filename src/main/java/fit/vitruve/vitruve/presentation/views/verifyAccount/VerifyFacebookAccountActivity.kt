/*
 * Shows the account-verification screen after a Facebook login, using the email from the launching
 * intent, and asks the injected view model to send a verification email on first creation. The
 * view model's state LiveData drives the screen: every emission hides the progress bar, and a
 * non-null value shows a success or error message. Resend logs an analytics event, shows the
 * progress bar and asks the view model again. Continue hands the email and a Facebook-login flag
 * back to the caller as RESULT_OK and closes.
 */
package fit.vitruve.vitruve.presentation.views.verifyAccount

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.activity.viewModels

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityVerifyAccountBinding
import fit.vitruve.vitruve.databinding.LayoutVerifyAccountContentBinding
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.utils.extensions.showSuccess

class VerifyFacebookAccountActivity : VitruveActivity() {

    companion object {
        private const val TAG = "VerifyAccount"
    }

    /**
     * The root binding holds the progress bar, and the nested content binding below holds the text
     * views and buttons.
     */
    private val _binding by lazy { ActivityVerifyAccountBinding.inflate(layoutInflater) }
    private val binding: LayoutVerifyAccountContentBinding by lazy { _binding.layoutVerifyAccountContent }
    /**
     * The factory builds the instance from the injection container, and viewModels keeps it across
     * configuration changes.
     */
    private val verifyAccountViewModel: VerifyFacebookAccountViewModel by viewModels {
        ViewModelFactory { getInjected(VerifyFacebookAccountViewModel::class) }
    }
    /**
     * Lazy, so the intent is read only on first use; it throws if the email extra is absent.
     */
    private val intentData by lazy { VerifyFacebookAccountActivityIntent.Data(intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(_binding.root)

        binding.descriptionTextViewVerifyAccount.text =
            ResourcesCompat(this).getString(R.string.vitruve_verify_facebook_account_subtitle)
        setUpUi()
        // onCreate runs again on every recreation, so the send happens only on first creation,
        // when there is no saved state.
        if (savedInstanceState == null) {
            verifyAccountViewModel.sendVerificationEmail(intentData.email)
        }
    }

    override fun onBackPressed() {
        // Resend shows the bar and the next state emission hides it, so back is refused only while
        // a resend is pending.
        if (_binding.loadingProgressBarVerifyAccount.isShowing) {
            showSnackbar(binding.root, R.string.vitruve_loading_please_wait)
        } else {
            super.onBackPressed()
        }
    }

    private fun setUpUi() {
        // Called from onCreate on the main thread, so the block runs at once rather than being
        // posted.
        runOnUiThread {
            setUpLogoTint()
            setUpUserEmailTextView()
            observeSendVerification()
            setUpContinueButton()
            setUpResendEmailButton()
        }
    }

    private fun setUpUserEmailTextView() {
        binding.userEmailTextViewVerifyAccount.text =
            ResourcesCompat(this)
                .getString(R.string.vitruve_verify_account_email, intentData.email)
    }

    private fun observeSendVerification() {
        verifyAccountViewModel.verificationEmailState.observe(this) {
            _binding.loadingProgressBarVerifyAccount.hide()
            // A null value shows no message, but the bar is still hidden above.
            it?.let {
                if (it) {
                    showSuccess(R.string.vitruve_verify_account_resend_verification_email_success)
                } else {
                    showError(R.string.vitruve_verify_account_resend_verification_email_error)
                }
            }
        }
    }

    private fun setUpContinueButton() {
        binding.continueButtonVerifyAccount.setOnClickListener {
            val intent = Intent().apply {
                // These keys are plain strings, separate from the Key enum used to launch this
                // screen.
                putExtra("email", intentData.email)
                putExtra("loginFromFacebook", true)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun setUpResendEmailButton() {
        binding.resendEmailButton.setOnClickListener {
            sendResendEmailVerificationRecordToAnalytics()
            _binding.loadingProgressBarVerifyAccount.show()
            // Uses a different view model method from the first send in onCreate.
            verifyAccountViewModel.sendAgainVerificationEmail(intentData.email)
        }
    }

    private fun sendResendEmailVerificationRecordToAnalytics() {
        // Sends an empty bundle, so the event carries only its name.
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.EMAIL_VERIFICATION_RESEND_EVENT.title,
            Bundle()
        )
    }

    private fun setUpLogoTint() {
        binding.emailImageViewVerifyAccount.setColorFilter(getColor(R.color.black))
    }

}
