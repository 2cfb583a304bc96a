/*
 * Sends a verification email through the injected use case and publishes the outcome as a LiveData
 * flag: true after the use case returns, false after it throws. Each failure is recorded to
 * Crashlytics and logged before the flag is set.
 */
package fit.vitruve.vitruve.presentation.views.verifyAccount

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.domain.useCases.userAuthentication.sendVerificationEmailUseCase.SendVerificationEmailUseCase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VerifyAccountViewModel(
    private val sendVerificationFacebookEmailUseCase: SendVerificationEmailUseCase,
) : ViewModel() {

    companion object {
        private const val TAG = "VerifyAccountVM"
    }

    /**
     * Starts empty, so observers get nothing until the first send finishes.
     */
    private val _verificationEmailState = MutableLiveData<Boolean?>()
    val verificationEmailState: LiveData<Boolean?>
        get() = _verificationEmailState

    fun sendVerificationEmail(email: String, password: String) {
        viewModelScope.launch(Dispatchers.Main) {
            runCatching {
                sendVerificationFacebookEmailUseCase.execute(email, password)
                // Inside the same block as execute, so this runs only when execute returns without
                // throwing.
                _verificationEmailState.value = true
            }.onFailure {
                Firebase.crashlytics.recordException(it)
                Log.e(TAG, it.message ?: "")
                _verificationEmailState.value = false
            }
        }
    }
}
