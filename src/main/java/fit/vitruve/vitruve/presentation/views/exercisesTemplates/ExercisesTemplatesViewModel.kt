/*
 * Loads exercise templates (from the use case's cache or by fetching), loads the user's own
 * exercises, and downloads a single template. Each request goes through its own use case in a
 * coroutine on the main dispatcher. Each request publishes to its own LiveData as a
 * ResultWithError, which holds either the data or an Int string resource id for the error message.
 * Every request reads the user id and token from the inherited sessionData when the coroutine
 * runs. A failure other than cancellation is recorded to Crashlytics, logged and mapped to a
 * message resource.
 */
package fit.vitruve.vitruve.presentation.views.exercisesTemplates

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
import fit.vitruve.vitruve.domain.models.exercise.ExerciseTemplate
import fit.vitruve.vitruve.domain.useCases.exercise.downloadExerciseTemplate.DefaultDownloadExerciseTemplateUseCase
import fit.vitruve.vitruve.domain.useCases.exercise.getExercisesTemplates.DefaultGetExercisesTemplatesUseCase
import fit.vitruve.vitruve.domain.useCases.exercise.getUserExercisesForTraining.GetUserExercisesForTrainingUseCase
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The three use cases are kept for the requests below, while localizedUnitConverter is only handed
 * on to the base VitruveViewModel.
 */
class ExercisesTemplatesViewModel(
    private val getExercisesTemplatesUseCase: DefaultGetExercisesTemplatesUseCase,
    private val downloadExercisesTemplatesUseCase: DefaultDownloadExerciseTemplateUseCase,
    private val getUserExercisesForTrainingUseCase: GetUserExercisesForTrainingUseCase,
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveViewModel(localizedUnitConverter) {

    /**
     * Observers see only the read-only LiveData below, and this private mutable field is the one
     * that gets written. Its error side holds a string resource id, not a message text.
     */
    private val _exercisesTemplatesResult =
        MutableLiveData<ResultWithError<List<ExerciseTemplate>, Int>>()
    val exercisesTemplatesResult: LiveData<ResultWithError<List<ExerciseTemplate>, Int>> =
        _exercisesTemplatesResult

    /**
     * On success this carries the templateFirebaseId that was passed to downloadExercise, not any
     * downloaded content, so an observer can tell which template finished.
     */
    private val _exerciseDownloadResult =
        MutableLiveData<ResultWithError<String, Int>>()
    val exerciseDownloadResult: LiveData<ResultWithError<String, Int>> =
        _exerciseDownloadResult

    private val _userExercisesResult =
        MutableLiveData<ResultWithError<List<Exercise>, Int>>()
    val userExercisesResult: LiveData<ResultWithError<List<Exercise>, Int>> =
        _userExercisesResult

    /**
     * This public mutable flag starts false, and no method in this class reads or changes it.
     */
    var isHaveNewDownloads = false

    companion object {
        private const val TAG = "ExerciseTemplatesVM"
    }

    /**
     * Each call posts exactly one value, either a Success or an Error, to
     * exercisesTemplatesResult.
     */
    fun getExercisesTemplates(useCashedData: Boolean) {
        /**
         * If cached data is requested and available, it is returned without fetching
         * */
        viewModelScope.launch(Dispatchers.Main) {
            // userId is read outside the try block, so an exception while reading it is not turned
            // into an Error value.
            val userId = sessionData.user.id
            // The cache is queried on every call, even when useCashedData is false, where the
            // result is then ignored.
            val cachedTemplates = getExercisesTemplatesUseCase.cachedTemplates(userId)

            // For example, useCashedData true with a null cache falls through to a network fetch,
            // and useCashedData false always fetches.
            if (useCashedData && cachedTemplates != null) {
                _exercisesTemplatesResult.value = ResultWithError.Success(cachedTemplates)
            } else {
                try {
                    val token = sessionData.token
                    val exercisesTemplates = getExercisesTemplatesUseCase.execute(
                        token = token,
                        userId = userId
                    )
                    _exercisesTemplatesResult.value = ResultWithError.Success(exercisesTemplates)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)

                    // A null exception message is logged as an empty string.
                    Log.e(TAG, e.message ?: "")
                    // The first matching branch picks the resource id. Each known
                    // NetworkServiceError subtype gets its own message, and any other Throwable
                    // falls back to the generic vitruve_error.
                    _exercisesTemplatesResult.value = ResultWithError.Error(
                        when (e) {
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
    }

    /**
     * There is no cache path here, so every call fetches from the use case with the current token
     * and user id.
     */
    fun getUserExercises() {
        viewModelScope.launch(Dispatchers.Main) {
            val userId = sessionData.user.id
            try {
                val token = sessionData.token
                // Any failure from this call, including a failure while reading the token just
                // above, ends in the catch below rather than escaping the coroutine.
                val exercises = getUserExercisesForTrainingUseCase.execute(token, userId)
                _userExercisesResult.value = ResultWithError.Success(exercises)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)

                Log.e(TAG, e.message ?: "")
                // The error mapping here is the same as in getExercisesTemplates, so the same
                // exception type shows the same message on every screen state.
                _userExercisesResult.value = ResultWithError.Error(
                    when (e) {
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
     * Each call starts an independent coroutine, so several downloads can be in flight at once,
     * and their results arrive on exerciseDownloadResult in completion order.
     */
    fun downloadExercise(templateFirebaseId: String) {
        viewModelScope.launch(Dispatchers.Main) {
            val userId = sessionData.user.id
            try {
                val token = sessionData.token
                downloadExercisesTemplatesUseCase.execute(
                    token = token,
                    userId = userId,
                    templateFirebaseId = templateFirebaseId
                )
                // Success is only set after execute returns without throwing.
                _exerciseDownloadResult.value = ResultWithError.Success(templateFirebaseId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)

                Log.e(TAG, e.message ?: "")
                _exerciseDownloadResult.value = ResultWithError.Error(
                    when (e) {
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
     * This only delegates to the use case's cancel. It does not cancel coroutines already launched
     * in viewModelScope.
     */
    fun cancelGetExercisesTemplates() {
        getExercisesTemplatesUseCase.cancel()
    }

}
