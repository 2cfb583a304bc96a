/*
 * Sends a new VBT cam ROM value for one exercise through UpdateExerciseVBTCamRomUseCase, using the
 * token and user id taken from sessionData, and exposes the outcome as LiveData. On success the
 * LiveData carries the updated Exercise returned by the use case. On any failure other than
 * cancellation, the exception is recorded in Crashlytics, logged, and mapped to a string resource
 * id that the view can display.
 */
package fit.vitruve.vitruve.presentation.views.newEquationInfoActivity

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.useCases.exercise.updateExercise.updateExerciseVBTCamRomUseCase.UpdateExerciseVBTCamRomUseCase
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class NewEquationInfoViewModel(
    localizedUnitConverter: LocalizedUnitConverter,
    private
    val updateExerciseVbtRomUseCase: UpdateExerciseVBTCamRomUseCase
) : VitruveViewModel(localizedUnitConverter) {

    companion object {
        const val TAG = "NewEquationVM"
    }

    /**
     * Private mutable backing field, so only this ViewModel writes results while the view observes
     * the read-only LiveData below.
     */
    private val _updateExerciseVbtRomResult = MutableLiveData<ResultWithError<Exercise, Int>>()
    val updateExerciseVbtRomResult: LiveData<ResultWithError<Exercise, Int>>
        get() = _updateExerciseVbtRomResult

    /**
     * Runs in viewModelScope, so the request is cancelled when the ViewModel is cleared. Exactly
     * one value is posted per call that is not cancelled: Success or Error.
     */
    fun updateExerciseVbtRomUseCase(vbtCamRom: Int, exerciseId: String) {
        viewModelScope.launch {
            try {
                // Session data is read inside the try, so a failure while reading it is mapped to
                // an error like any other exception.
                val token = sessionData.token
                val userId = sessionData.user.id

                val exercise = updateExerciseVbtRomUseCase.execute(
                    token,
                    userId,
                    exerciseId,
                    vbtCamRom
                )

                // Setting .value directly is allowed here because viewModelScope resumes on the
                // main dispatcher after the suspend call returns.
                _updateExerciseVbtRomResult.value = ResultWithError.Success(exercise)
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that clearing the ViewModel does not post an Error;
                // without this, the Throwable catch below would swallow it.
                throw exception
            } catch (exception: Throwable) {
                Firebase.crashlytics.recordException(exception)

                Log.e(TAG, exception.message.orEmpty())

                // Branches are checked top to bottom and the first match wins. For example, a
                // NetworkServiceError.Failure yields vitruve_network_error, and any exception type
                // not listed falls through to vitruve_error.
                val error = when (exception) {
                    is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                    is NetworkServiceError.Failure -> R.string.vitruve_network_error
                    is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                    is AuthenticationError -> R.string.vitruve_authentication_error
                    is VitruveUserExerciseMapperError -> R.string.vitruve_error_in_the_response
                    is UpdateExercisesError -> R.string.vitruve_error_updating_exercise
                    else -> R.string.vitruve_error
                }

                _updateExerciseVbtRomResult.value = ResultWithError.Error(error)
            }
        }
    }
}
