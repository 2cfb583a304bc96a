/*
 * Deletes the user account in the background and reports the outcome through LiveData.
 * deleteAccount starts a coroutine on the IO dispatcher in viewModelScope and runs the use case
 * with the given token. It posts Success(Unit) on completion, or Error holding a string resource
 * id chosen from the thrown error type. postValue is used because the result is produced off the
 * main thread.
 */
package fit.vitruve.vitruve.presentation.views.deleteAccount

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.useCases.user.deleteUserUseCase.DeleteUserUseCase
import fit.vitruve.vitruve.presentation.utils.ResultWithError

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteAccountViewModel (private val deleteUserUseCase: DeleteUserUseCase): ViewModel()  {

    /**
     * Mutable only inside this class; observers get the read-only view below.
     */
    private val _deleteUserLiveData = MutableLiveData<ResultWithError<Unit,Int>>()

    val deleteUserLiveData: LiveData<ResultWithError<Unit, Int>> = _deleteUserLiveData

    fun deleteAccount(token: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                deleteUserUseCase.execute(token)
                _deleteUserLiveData.postValue(ResultWithError.Success(Unit))
            } catch (service: CancellationException) {
                throw service
            } catch (service: Throwable) {
                // Each known NetworkServiceError subtype maps to its own message; any other
                // Throwable gets the generic vitruve_error string.
                _deleteUserLiveData.postValue(ResultWithError.Error(
                    when (service) {
                        is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                        else -> R.string.vitruve_error
                    }
                ))
            }
        }
    }
}
