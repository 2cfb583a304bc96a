/*
 * Shows the account-verification prompt for the email passed in the launch intent, with a subtitle
 * chosen by whether the user came from login. Tapping resend shows a progress bar and calls the
 * view model. Its verificationEmailState LiveData later hides the bar and shows a success or error
 * message. Continue returns the email and password to the caller with RESULT_OK, and while the bar
 * is visible, back is refused with a snackbar.
 */
package fit.vitruve.vitruve.presentation.views.verifyAccount

import android.content.Intent
import android.os.Bundle

import androidx.activity.viewModels

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityVerifyAccountBinding
import fit.vitruve.vitruve.databinding.LayoutVerifyAccountContentBinding
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.utils.extensions.showSuccess

class VerifyAccountActivity: VitruveActivity() {

    companion object {
        private const val TAG = "VerifyAccount"
    }

    /**
     * Outer layout, which holds the progress bar. binding below is its included content layout,
     * where the texts and buttons live.
     */
    private val _binding: ActivityVerifyAccountBinding by lazy {
        ActivityVerifyAccountBinding.inflate(layoutInflater)
    }

    private val binding: LayoutVerifyAccountContentBinding by lazy {
        _binding.layoutVerifyAccountContent
    }

    private val verifyAccountViewModel: VerifyAccountViewModel by viewModels(
        factoryProducer = VerifyAccountViewModelFactoryProvider
    )

    /**
     * Parsed lazily from the Intent that started the activity; the first read happens in onCreate.
     */
    private val intentData by lazy {
        VerifyAccountActivityIntent.Data(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(_binding.root)
        if (intentData.login) {
            binding.descriptionTextViewVerifyAccount.text = ResourcesCompat(this).getString(
                R.string.vitruve_verify_account_subtitle_from_login)
        } else {
            binding.descriptionTextViewVerifyAccount.text = ResourcesCompat(this).getString(
                R.string.vitruve_verify_account_subtitle)
        }
        setUpUi()
    }

    /**
     * Back is refused while the progress bar shows. The bar stays up from a resend tap until
     * verificationEmailState emits.
     */
    override fun onBackPressed() {
        if (_binding.loadingProgressBarVerifyAccount.isShowing)
            showSnackbar(binding.root, R.string.vitruve_loading_please_wait)
        else
            super.onBackPressed()
    }

    private fun setUpUi() {
        // onCreate already runs on the main thread, so runOnUiThread runs this block at once,
        // before onCreate returns.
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
            ResourcesCompat(this).getString(R.string.vitruve_verify_account_email, intentData.email)
    }

    private fun observeSendVerification() {
        verifyAccountViewModel.verificationEmailState.observe(this) { state ->
            _binding.loadingProgressBarVerifyAccount.hide()
            state?.let {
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
            // The caller gets back the credentials it passed in, under the plain keys email and
            // password rather than the Key names.
            val intent = Intent().apply {
                putExtra("email", intentData.email)
                putExtra("password", intentData.password)
            }
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private fun setUpResendEmailButton() {
        binding.resendEmailButton.setOnClickListener {
            sendResendEmailVerificationRecordToAnalytics()
            _binding.loadingProgressBarVerifyAccount.show()
            verifyAccountViewModel.sendVerificationEmail(intentData.email, intentData.password)
        }
    }

    private fun sendResendEmailVerificationRecordToAnalytics() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.EMAIL_VERIFICATION_RESEND_EVENT.title, Bundle())
    }

    private fun setUpLogoTint() {
        binding.emailImageViewVerifyAccount.setColorFilter(getColor(R.color.black))
    }
}
