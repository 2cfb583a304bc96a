/*
 * Loads the recent training data for one exercise and lift weight through the use case inside
 * viewModelScope. It publishes the outcome via LiveData, either as Success with the list or as
 * Error with a string resource id. The token and user id come from sessionData, inherited from
 * VitruveViewModel, as does the locale used for date formatting. The view observes
 * lastTrainingInfo, calls getLastTrainingsInfo to fill it, and may call cancelTasks to stop the
 * use case.
 */
package fit.vitruve.vitruve.presentation.views.lastTrainingsInfo

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.training.LastThreeMPVRepsData
import fit.vitruve.vitruve.domain.useCases.training.lastTrainingsInfoUseCase.LastTrainingsInfoUseCase
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

class LastTrainingsInfoDialogViewModel(
    localizedUnitConverter: LocalizedUnitConverter,
    private val lastTrainingsInfoUseCase: LastTrainingsInfoUseCase
) :
    VitruveViewModel(localizedUnitConverter) {

    /**
     * Written from the coroutine on the main dispatcher; the error side holds a string resource id
     * rather than a message.
     */
    private val _lastTrainingsInfo =
        MutableLiveData<ResultWithError<List<LastThreeMPVRepsData>, Int>>()
    val lastTrainingInfo: LiveData<ResultWithError<List<LastThreeMPVRepsData>, Int>> =
        _lastTrainingsInfo

    companion object {
        const val TAG = "LastTrainingsInfoVM"
    }

    /**
     * Each call launches its own coroutine and none cancels earlier ones, so whichever finishes
     * last sets the value.
     */
    fun getLastTrainingsInfo(exerciseUniqueName: String, liftWeight: BigDecimal) {
        viewModelScope.launch {
            try {
                val responseForView = lastTrainingsInfoUseCase.execute(
                    sessionData.token,
                    sessionData.user.id,
                    exerciseUniqueName,
                    liftWeight
                )

                _lastTrainingsInfo.value = ResultWithError.Success(responseForView)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Firebase.crashlytics.recordException(error)
                Log.e(TAG, error.message ?: "")

                // Unlisted error types fall through to the generic error string.
                _lastTrainingsInfo.value =
                    ResultWithError.Error(
                        when (error) {
                            is AuthenticationError -> R.string.vitruve_authentication_error
                            is NetworkServiceError.Failure -> R.string.vitruve_network_error
                            is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                            is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                            else -> R.string.vitruve_error
                        }
                    )
            }
        }
    }


    /** Format a date to a string by the format of dd-MM-yyyy */
    fun formatDate(date: Date): String {
        // Uses the inherited locale; day and month are zero-padded and the year has four digits.
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", locale)
        return dateFormat.format(date)
    }

    /** Cancel the running tasks of the use case */
    fun cancelTasks() {
        lastTrainingsInfoUseCase.cancelTask()
    }
}
