/*
 * Loads a user's exercises, either for training or for training history, and deletes exercises,
 * publishing each outcome through LiveData. Each loader launches a coroutine on the main
 * dispatcher and reads the user id and token from sessionData. It may first return the use case's
 * cached list; otherwise it calls execute and maps any failure to a string resource id. All three
 * loaders write the same userExercisesResult, so the one that finishes last decides what observers
 * see. Deletion reports separately through deletedUserExerciseResult.
 */
package fit.vitruve.vitruve.presentation.views.exercisesList

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExercisesMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.useCases.exercise.deleteUserExercise.DeleteUserExerciseUseCase
import fit.vitruve.vitruve.domain.useCases.exercise.getUserExercisesForTraining.GetUserExercisesForTrainingUseCase
import fit.vitruve.vitruve.domain.useCases.exercise.getUserExercisesForTrainingHistory.GetUserExercisesForTrainingHistoryUseCase
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExercisesListViewModel(
    private val getUserExercisesForTrainingUseCase: GetUserExercisesForTrainingUseCase,
    private val getUserExercisesForTrainingHistoryUseCase: GetUserExercisesForTrainingHistoryUseCase,
    private val deleteUserExerciseUseCase: DeleteUserExerciseUseCase,
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveViewModel(localizedUnitConverter) {

    /**
     * Shared by getUserExercises, getNewExercise and getAllUserExercises; Success holds the
     * exercise list and Error holds an R.string resource id for the message.
     */
    private val _userExercisesResult = MutableLiveData<ResultWithError<List<Exercise>, Int>>()
    val userExercisesResult: LiveData<ResultWithError<List<Exercise>, Int>> =
        _userExercisesResult
    /**
     * Success holds the exerciseId that was passed to deleteUserExercise, and Error holds an
     * R.string resource id.
     */
    private var _deletedUserExerciseResult = MutableLiveData<ResultWithError<String, Int>>()
    val deletedUserExerciseResult: LiveData<ResultWithError<String, Int>>
        get() {
            return _deletedUserExerciseResult
        }

    /**
     * With useCachedExercises true and a non-null result from cachedExercises, that list is posted
     * and the network fetch is skipped; a null cache falls through to execute. With false, the
     * cache is never consulted.
     */
    fun getUserExercises(useCachedExercises: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            val userId = sessionData.user.id
            if (useCachedExercises) {
                getUserExercisesForTrainingUseCase.cachedExercises(userId)?.let {
                    _userExercisesResult.value = ResultWithError.Success(it)
                    // Ends the coroutine so the fetch below does not run and overwrite the cached
                    // value.
                    return@launch
                }
            }
            try {
                val fetchedExercises =
                    getUserExercisesForTrainingUseCase.execute(sessionData.token, userId)
                _userExercisesResult.value = ResultWithError.Success(fetchedExercises)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Throwable) {
                Firebase.crashlytics.recordException(exception)
                // Log.e needs a non-null message, so a throwable without a message logs an empty
                // string.
                Log.e(TAG, exception.message ?: "")
                // Branches are tested top to bottom and the first match wins; a throwable matching
                // none of them, such as an IllegalStateException, maps to the generic
                // vitruve_error string.
                _userExercisesResult.value = ResultWithError.Error(
                    when (exception) {
                        is VitruveUserExercisesMapperError -> R.string.vitruve_mapping_exercises_error
                        is FetchExercisesError -> R.string.vitruve_fetch_exercises_error
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                        is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                        is NetworkServiceError.ServerError -> R.string.vitruve_server_error
                        is AuthenticationError -> R.string.vitruve_authentication_error
                        else -> R.string.vitruve_error
                    }
                )
            }
        }
    }

    /**
     * Works like getUserExercises(false): it always calls execute and never reads the cache,
     * publishing into the same LiveData.
     */
    fun getNewExercise() {
        viewModelScope.launch(Dispatchers.Main) {
            val userId = sessionData.user.id
            try {
                val fetchedExercises =
                    getUserExercisesForTrainingUseCase.execute(sessionData.token, userId)
                _userExercisesResult.value = ResultWithError.Success(fetchedExercises)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Throwable) {
                Firebase.crashlytics.recordException(exception)
                Log.e(TAG, exception.message ?: "")
                _userExercisesResult.value = ResultWithError.Error(
                    when (exception) {
                        is VitruveUserExercisesMapperError -> R.string.vitruve_mapping_exercises_error
                        is FetchExercisesError -> R.string.vitruve_fetch_exercises_error
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                        is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                        is NetworkServiceError.ServerError -> R.string.vitruve_server_error
                        is AuthenticationError -> R.string.vitruve_authentication_error
                        else -> R.string.vitruve_error
                    }
                )
            }
        }
    }

    /**
     * Follows the same cache-then-fetch steps as getUserExercises, but uses the training-history
     * use case. Its result replaces whatever the training loaders last posted in
     * userExercisesResult.
     */
    fun getAllUserExercises(useCachedExercises: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            val userId = sessionData.user.id
            if (useCachedExercises) {
                getUserExercisesForTrainingHistoryUseCase.cachedExercises(userId)?.let {
                    _userExercisesResult.value = ResultWithError.Success(it)
                    return@launch
                }
            }
            try {
                val fetchedExercises =
                    getUserExercisesForTrainingHistoryUseCase.execute(sessionData.token, userId)
                _userExercisesResult.value = ResultWithError.Success(fetchedExercises)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Throwable) {
                Firebase.crashlytics.recordException(exception)
                Log.e(TAG, exception.message ?: "")
                _userExercisesResult.value = ResultWithError.Error(
                    when (exception) {
                        is VitruveUserExercisesMapperError -> R.string.vitruve_mapping_exercises_error
                        is FetchExercisesError -> R.string.vitruve_fetch_exercises_error
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                        is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                        is NetworkServiceError.ServerError -> R.string.vitruve_server_error
                        is AuthenticationError -> R.string.vitruve_authentication_error
                        else -> R.string.vitruve_error
                    }
                )
            }
        }
    }

    /**
     * Calls cancel only on the training use case; the history use case and the coroutines launched
     * here are not cancelled by this call.
     */
    fun cancelGetUserExercises() {
        getUserExercisesForTrainingUseCase.cancel()
    }

    /**
     * hardDelete is passed unchanged to the use case. Failures are mapped with the same
     * exception-to-string table that the loaders use.
     */
    fun deleteUserExercise(exerciseId: String, hardDelete: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                deleteUserExerciseUseCase.execute(sessionData.token, exerciseId, hardDelete)
                // Posted only after execute returns without throwing, so observers never see an id
                // whose delete failed.
                _deletedUserExerciseResult.value = ResultWithError.Success(exerciseId)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Throwable) {
                Firebase.crashlytics.recordException(exception)
                Log.e(TAG, exception.message ?: "")
                _deletedUserExerciseResult.value = ResultWithError.Error(
                    when (exception) {
                        is VitruveUserExercisesMapperError -> R.string.vitruve_mapping_exercises_error
                        is FetchExercisesError -> R.string.vitruve_fetch_exercises_error
                        is NetworkServiceError.Failure -> R.string.vitruve_network_error
                        is NetworkServiceError.InvalidResponse -> R.string.vitruve_error_invalid_response
                        is NetworkServiceError.ConnectionError -> R.string.vitruve_internet_connection_error
                        is NetworkServiceError.ServerError -> R.string.vitruve_server_error
                        is AuthenticationError -> R.string.vitruve_authentication_error
                        else -> R.string.vitruve_error
                    }
                )
            }
        }
    }

    /**
     * TAG is the log tag used by every Log.e call above.
     */
    companion object {
        private const val TAG = "ExerciseListVM"
    }
}
