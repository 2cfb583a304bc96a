/*
 * Backs the training summary screen: it holds the training sets handed to it, saves a training and
 * publishes either the new id or an error string resource, sends records and repetition counts to
 * encoder analytics in the background, and runs a rest stopwatch. Saving and analytics calls all
 * pass sessionData.token from the base view model. The stopwatch is created on the first start and
 * then shown through restStopwatchTime by a loop that republishes while it runs. Resetting it
 * stops that loop.
 */
package fit.vitruve.vitruve.presentation.views.trainingSummary

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.common.base.Stopwatch
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.models.encoder.AddRecordsEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.filesStorageRepository.FilesStorageRepository
import fit.vitruve.vitruve.domain.models.bluetooth.BluetoothEncoder
import fit.vitruve.vitruve.domain.models.training.NewTraining
import fit.vitruve.vitruve.domain.models.training.NewTrainingSet
import fit.vitruve.vitruve.domain.useCases.encoderAnalytics.addRecords.AddRecordsUseCase
import fit.vitruve.vitruve.domain.useCases.encoderAnalytics.addRepetitions.AddRepetitionsUseCase
import fit.vitruve.vitruve.domain.useCases.filesStorage.getUserProfilePictureUseCase.GetUserProfilePictureUseCase
import fit.vitruve.vitruve.domain.useCases.training.saveTrainingUseCase.SaveTrainingUseCase
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.dataValidator.DataValidator
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.UnitConverter
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TrainingSummaryViewModel(
    localizedUnitConverter: LocalizedUnitConverter,
    private val saveTrainingUseCase: SaveTrainingUseCase,
    private val dataValidator: DataValidator,
    private val addRecordsUseCase: AddRecordsUseCase,
    private val addRepetitionsUseCase: AddRepetitionsUseCase,
    private val unitConverter: UnitConverter,
    private val getUserProfilePictureUseCase: GetUserProfilePictureUseCase,
    private val filesStorageRepository: FilesStorageRepository
) : VitruveViewModel(localizedUnitConverter) {

    companion object {
        const val TAG = "TrainingSummaryVM"
    }

    var currentEncoder: BluetoothEncoder? = null

    /**
     * Created lazily on the first start and kept afterwards, so a reset reuses the same instance;
     * isInitialized guards both start and reset.
     */
    private lateinit var stopwatch: Stopwatch

    private val _saveTrainingResult = MutableLiveData<ResultWithError<String, Int>>()
    val saveTrainingResult: LiveData<ResultWithError<String, Int>>
        get() = _saveTrainingResult

    /**
     * Replaced as a whole by saveTrainingSets and emptied by cleanTrainingSets; the list itself is
     * kept as given.
     */
    private var savedTrainingSets: List<NewTrainingSet> = emptyList()

    private val _restStopwatchTime = MutableLiveData<String>()
    val restStopwatchTime: LiveData<String>
        get() = _restStopwatchTime

    fun saveTrainingSets(trainingSets: List<NewTrainingSet>) {
        this.savedTrainingSets = trainingSets
    }

    fun savedTrainingSets(): List<NewTrainingSet> = this.savedTrainingSets

    fun cleanTrainingSets() {
        savedTrainingSets = emptyList()
    }

    fun saveTraining(training: NewTraining) {
        // Runs on Main so the results can be set with value, which LiveData only allows on the
        // main thread.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val trainingId = saveTrainingUseCase
                    .createTraining(sessionData.token, training)
                Log.v(TAG, "Training id: $trainingId")
                _saveTrainingResult.value = ResultWithError.Success(trainingId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Two reports are sent: one wrapped with a context message, then the raw
                // exception.
                Firebase.crashlytics.recordException(Exception("Error occurred while saving training", e))
                Firebase.crashlytics.recordException(e)
                Log.e(TAG, e.message ?: "")
                // The chain below checks types in order and the first match wins, so every branch
                // reassigns this value. For example, a NetworkServiceError.ConnectionError becomes
                // vitruve_internet_connection_error.
                var error = R.string.vitruve_organization_subscription_error
                if (e is NetworkServiceError.InvalidResponse) {
                    error = R.string.vitruve_error_invalid_response
                } else if (e is NetworkServiceError.Failure) {
                    error = R.string.vitruve_network_error
                } else if (e is NetworkServiceError.ConnectionError) {
                    error = R.string.vitruve_internet_connection_error
                } else if (e is AuthenticationError) {
                    error = R.string.vitruve_authentication_error
                } else if (e is CreateTrainingError.MissingMandatoryFields ||
                    e is CreateTrainingError.InvalidFieldFormat) {
                    error = R.string.vitruve_invalid_input_data
                } else if (e is CreateTrainingError.NotEnoughPermissions) {
                    error = R.string.vitruve_permissions_error
                } else if (e is CreateTrainingError.ExerciseNotFound) {
                    error = R.string.vitruve_exercise_not_found
                } else if (e is CreateTrainingError.ParentExerciseDeleted ||
                    e is CreateTrainingError.ParentExerciseNotFound) {
                    error = R.string.vitruve_invalid_organization_exercise
                } else if (e is CreateTrainingError.NoValidSubscriptionDateFound ||
                    e is CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired) {
                    error = R.string.vitruve_organization_subscription_error
                } else {
                    // Reached by any throwable not matched above, including unexpected runtime
                    // exceptions.
                    error = R.string.vitruve_error
                }
                _saveTrainingResult.value = ResultWithError.Error(error)
            }
        }
    }

    /**
     * Accepts any type and leaves all checking to the validator.
     */
    fun validatePercentage0to100(value: Any) = dataValidator.validatePercentage0to100(value)

    fun validateLiftWeight(liftWeightInKilograms: BigDecimal): Boolean =
        dataValidator.validateLiftWeight(liftWeightInKilograms)

    fun validateRepetitionSpeed(speed: BigDecimal): Boolean =
        dataValidator.validateRepetitionSpeed(speed)

    fun addRecordsToAnalytics(addRecordsEntity: AddRecordsEntity, encoderId: String?) {
        // Records belong to an encoder: with none known there is nothing to send.
        encoderId ?: return
        // Analytics failures, such as the use case's NetworkServiceError, are only logged and the
        // caller gets no result.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                addRecordsUseCase.execute(sessionData.token, addRecordsEntity, encoderId)
            } catch (e: Throwable) {
                Log.e(TAG, e.message ?: "")
            }
        }
    }

    fun addRepetitionsToAnalytics(repetitions: Int, encoderId: String?) {
        // As with records, a null encoder id returns before any coroutine is launched.
        encoderId ?: return
        // Runs on the IO dispatcher; a failure is logged and never reaches saveTrainingResult.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                addRepetitionsUseCase.execute(sessionData.token, RepetitionsCountEntity(repetitions), encoderId)
            } catch (e: Throwable) {
                Log.e(TAG, e.message ?: "")
            }
        }
    }

    /**
     * Lets the screen store weights in kilograms when the user enters pounds, before
     * validateLiftWeight checks them.
     */
    fun convertPoundToKilograms(pounds: BigDecimal): BigDecimal = unitConverter.poundsToKilograms(pounds)

    fun userProfileImageReference(path: String): StorageReference =
        getUserProfilePictureUseCase.imageReference(path)

    fun exerciseFile(path: String): StorageReference =
        filesStorageRepository.fileReference(path)

    fun startRecordStopwatch() {
        if (!::stopwatch.isInitialized) {
            stopwatch = Stopwatch.createUnstarted()
        }
        // Guava's start throws IllegalStateException on a running stopwatch, so a second start
        // needs resetRecordStopwatch in between.
        stopwatch.start()
        // Publishes the first value at once, then the loop keeps it current.
        postRecordTime()
    }

    fun resetRecordStopwatch() {
        // Guava's reset stops the stopwatch and zeroes it; the publishing loop then ends after its
        // current delay. Before any start this does nothing.
        if (::stopwatch.isInitialized) stopwatch.reset()
    }

    // Publishes the elapsed rest time once a second while the stopwatch is running.
    private fun postRecordTime() {
        viewModelScope.launch(Dispatchers.Main) {
            val elapsedMillis = stopwatch.elapsed(TimeUnit.MILLISECONDS)
            // The elapsed milliseconds are formatted as a UTC time so that they read as a
            // duration: 75,000 ms gives "01:15". Hours are not shown, so 3,665,000 ms also gives
            // "01:05".
            val formattedTime = SimpleDateFormat("mm:ss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(elapsedMillis)
            _restStopwatchTime.value = formattedTime
            delay(1000L)
            // The running flag is checked only after the delay, so one more value may be published
            // after a reset. Each repeat launches a fresh coroutine instead of looping, so the
            // call stack does not grow.
            if (stopwatch.isRunning) {
                postRecordTime()
            }
        }
    }
}
