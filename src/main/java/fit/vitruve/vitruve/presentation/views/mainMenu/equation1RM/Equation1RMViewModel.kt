/*
 * Loads one exercise for the current session user and publishes either the exercise or an
 * error-message string resource ID through LiveData that the page observes. getExercise launches a
 * coroutine, chooses between the cache and execute, and writes the outcome into the private
 * mutable holder exposed read-only. Each call that completes posts exactly one Success or Error
 * value.
 */
package fit.vitruve.vitruve.presentation.views.mainMenu.equation1RM

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.useCases.exercise.getExercise.GetExerciseUseCase
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A view model for the equation1RM page
 *
 * @property localizedUnitConverter The [LocalizedUnitConverter] for units
 * @property getExerciseUseCase The [GetExerciseUseCase] to get excercises
 */
class Equation1RMViewModel(
    localizedUnitConverter: LocalizedUnitConverter,
    private val getExerciseUseCase: GetExerciseUseCase
): VitruveViewModel(localizedUnitConverter) {
    /**
     * Holds the latest outcome; the error side carries an Android string resource ID rather than
     * the exception itself.
     */
    private val _getExerciseLiveData: MutableLiveData<ResultWithError<Exercise, Int>> =
        MutableLiveData<ResultWithError<Exercise, Int>>()

    val getExerciseLiveData: LiveData<ResultWithError<Exercise, Int>> = _getExerciseLiveData

    /**
     * Gets the exercise for a user with an ID
     *
     * @param exerciseId The exercise ID
     * @param reload If the request has to get fresh data
     */
    fun getExercise(exerciseId : String, reload: Boolean) {
        // Running on the Main dispatcher allows assigning LiveData.value directly, which must
        // happen on the main thread, and the job is cancelled along with the view model's scope.
        viewModelScope.launch (Dispatchers.Main) {
            try {
                val userId = sessionData.user.id
                val token = sessionData.token

                // With reload true, execute is always called with the session token; otherwise a
                // cached exercise that is not deleted is used, and execute runs only when that
                // lookup returns null.
                val exercise: Exercise = if (reload) {
                    getExerciseUseCase.execute(userId = userId, token = token,exerciseId = exerciseId)
                }
                else {
                    getExerciseUseCase.cachedNotDeletedExercise(
                        userId = userId,
                        exerciseId = exerciseId,
                    )
                        ?: getExerciseUseCase.execute(userId = userId, token = token,exerciseId = exerciseId)
                }

                _getExerciseLiveData.value = ResultWithError.Success(exercise)
            } catch (e: CancellationException) {
                // Rethrowing cancellation keeps a cancelled scope from being reported to
                // Crashlytics or shown as an error message.
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                // Log.e needs a non-null message, so a null exception message becomes an empty
                // string.
                Log.e("TrainingHistoryVM", e.message ?: "")
                // Checks run in order, and any throwable that matches none of the listed types
                // gets the generic vitruve_error string.
                _getExerciseLiveData.value = ResultWithError.Error(
                    when (e) {
                        is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                        is AuthenticationError -> R.string.vitruve_authentication_error
                        is VitruveUserExerciseMapperError -> R.string.vitruve_error_in_the_response
                        else -> R.string.vitruve_error
                    }
                )
            }
        }
    }
}
