/*
 * Sends a verification email for a Facebook-linked account through the injected use case, on a
 * coroutine tied to the view model's lifetime. Both methods record failures to Crashlytics and log
 * them. Only the resend path publishes its outcome to observers, as a Boolean.
 */
package fit.vitruve.vitruve.presentation.views.verifyAccount

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.domain.useCases.userAuthentication.sendVerificationFacebookEmailUseCase.SendVerificationFacebookEmailUseCase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VerifyFacebookAccountViewModel(
    private val sendVerificationFacebookEmailUseCase: SendVerificationFacebookEmailUseCase
) : ViewModel() {

    /**
     * Set to true after a resend succeeds and to false after it fails. It stays unset until the
     * first resend finishes.
     */
    private val _verificationEmailState = MutableLiveData<Boolean>()
    val verificationEmailState: LiveData<Boolean> = _verificationEmailState

    fun sendAgainVerificationEmail(email: String) {
        // Running on the Main dispatcher lets the LiveData be assigned through value rather than
        // postValue.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                sendVerificationFacebookEmailUseCase.execute(email)
                _verificationEmailState.value = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                Log.e(TAG, e.message ?: "")
                _verificationEmailState.value = false
            }
        }
    }

    /**
     * Unlike the resend path, this never publishes its outcome, so observers of
     * verificationEmailState learn nothing from it.
     */
    fun sendVerificationEmail(email: String) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                sendVerificationFacebookEmailUseCase.execute(email)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                Log.e(TAG, e.message ?: "")
            }
        }
    }

    companion object {
        private const val TAG = "VerifyFacebookAccountVM"
    }
}
