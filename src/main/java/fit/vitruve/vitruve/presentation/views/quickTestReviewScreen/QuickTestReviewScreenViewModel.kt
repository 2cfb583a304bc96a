/*
 * Saves a VBT cam repetition through SaveVBTCamRepetitionUseCase with only the session token, and
 * publishes the outcome as LiveData. A successful save sets the String returned by the use case. A
 * failure is recorded in Crashlytics, logged, and turned into a string resource id, with the
 * various CreateTrainingError cases mapped to their own messages.
 */
package fit.vitruve.vitruve.presentation.views.quickTestReviewScreen

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.training.NewVBTCamRepetition
import fit.vitruve.vitruve.domain.useCases.training.saveVbtCamRepetitionUseCase.SaveVBTCamRepetitionUseCase
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class QuickTestReviewScreenViewModel (
    private val saveVBTCamRepetitionUseCase: SaveVBTCamRepetitionUseCase,
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveViewModel(localizedUnitConverter) {

    companion object {
        const val TAG = "QuickTestReviewVM"
    }

    /**
     * Success holds the String from the use case and Error holds a string resource id; this is set
     * only from saveVBTCamRepetition.
     */
    private val _saveTrainingResult = MutableLiveData<ResultWithError<String, Int>>()
    val saveTrainingResult: LiveData<ResultWithError<String, Int>>
        get() = _saveTrainingResult

    /**
     * Only the session token is sent with the repetition. Each call that is not cancelled posts
     * exactly one Success or Error to saveTrainingResult.
     */
    fun saveVBTCamRepetition(repetition: NewVBTCamRepetition) {
        viewModelScope.launch {
            try {
                val token = sessionData.token

                // Suspends until the use case finishes, and no value is set before that, so the
                // LiveData changes only once per call.
                val notes = saveVBTCamRepetitionUseCase.execute(
                    token,
                    repetition
                )

                _saveTrainingResult.value = ResultWithError.Success(notes)
            } catch (exception: CancellationException) {
                // Rethrown so that clearing the ViewModel stops the save without posting an Error;
                // the generic Throwable catch below would otherwise catch it.
                throw exception
            } catch (exception: Throwable) {
                Firebase.crashlytics.recordException(exception)

                // The exception message may be null, in which case an empty string is logged.
                Log.e(TAG, exception.message.orEmpty())

                // Several cases share one message: MissingMandatoryFields and InvalidFieldFormat
                // both give vitruve_invalid_input_data, and any exception type not listed gives
                // vitruve_error.
                val error = when (exception) {
                    is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                    is NetworkServiceError.Failure -> R.string.vitruve_network_error
                    is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                    is AuthenticationError -> R.string.vitruve_authentication_error
                    is CreateTrainingError.MissingMandatoryFields, is CreateTrainingError.InvalidFieldFormat -> R.string.vitruve_invalid_input_data
                    is CreateTrainingError.NotEnoughPermissions -> R.string.vitruve_permissions_error
                    is CreateTrainingError.ExerciseNotFound -> R.string.vitruve_exercise_not_found
                    is CreateTrainingError.ParentExerciseDeleted, is CreateTrainingError.ParentExerciseNotFound -> R.string.vitruve_invalid_organization_exercise
                    is CreateTrainingError.NoValidSubscriptionDateFound, is CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired -> R.string.vitruve_organization_subscription_error
                    else -> R.string.vitruve_error
                }

                _saveTrainingResult.value = ResultWithError.Error(error)
            }
        }
    }
}
