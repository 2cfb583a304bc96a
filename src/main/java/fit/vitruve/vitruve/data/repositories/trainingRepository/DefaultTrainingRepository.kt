/*
 * Implements the training repository by turning each request into a task built by
 * RetrofitUtils.createTask. Each task gets a block that calls the matching
 * TrainingServiceDataSource endpoint with a BearerToken-wrapped token, the caller's result
 * callback, and an error mapper. Every method returns the CancellableTask? that createTask gives
 * back, so the caller can keep it to cancel. Only creation, day deletion and spreadsheet export
 * pass private mappers that turn known server messages into typed errors; all other methods pass a
 * mapper that always returns null. Arguments are converted (dates to seconds, enums to raw values)
 * inside the block, just before the data source call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.dataSources.services.TrainingServiceDataSource
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.DeleteTrainingsError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.GetSpreadsheetError
import fit.vitruve.vitruve.data.models.training.RecordField
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import fit.vitruve.vitruve.data.models.training.SpreadsheetContent
import fit.vitruve.vitruve.data.models.training.SpreadsheetUnit
import fit.vitruve.vitruve.data.models.training.TrainingDto
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import fit.vitruve.vitruve.data.models.training.TrainingsToDeleteDto
import fit.vitruve.vitruve.data.models.training.UpdateTrainingSetsDto
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingDto
import fit.vitruve.vitruve.data.utils.RetrofitUtils

import java.math.BigDecimal
import java.util.Date

/**
 * The repository keeps no state beyond its two collaborators; trainingServiceDataSource is
 * internal rather than private, so code in the same module can reach the data source directly.
 */
class DefaultTrainingRepository (private val retrofitUtils: RetrofitUtils,
                                 internal val trainingServiceDataSource: TrainingServiceDataSource) :
    TrainingRepository {

    override fun createTraining(
        token: String,
        training: NewTrainingDto,
        callback: (Result<CreatedTrainingDto>) -> Unit
    ): CancellableTask? {
        // createTask checks connectivity, refreshes the token on auth or server errors and reports failures
        return retrofitUtils.createTask({
            // The raw token parameter is wrapped in BearerToken and turned into a string on every
            // call, in this and every other method, so no header value is stored between requests.
            trainingServiceDataSource.createTraining(BearerToken(token).toString(), training)
        }, callback, ::createTrainingError)
    }

    /**
     * page and limit are nullable and forwarded unchanged, while descendingOrder is always sent.
     */
    override fun trainings(
        token: String,
        exerciseUniqueName: String,
        fromDate: Date?,
        toDate: Date?,
        page: Int?,
        limit: Int?,
        descendingOrder: Boolean,
        callback: (Result<List<TrainingDto>>) -> Unit
    ): CancellableTask? {
        // The trailing { null } is the error mapper, so no server message from this endpoint
        // becomes a typed error.
        return retrofitUtils.createTask({
            // Date.time is epoch milliseconds, and integer division by 1000 truncates: 90_500 ms
            // becomes 90 s. A null date stays null and is forwarded as null rather than replaced
            // by a default bound.
            val fromSeconds = fromDate?.time?.div(1000)
            val toSeconds = toDate?.time?.div(1000)
            trainingServiceDataSource.trainings(
                BearerToken(token).toString(),
                exerciseUniqueName, fromSeconds, toSeconds, page, limit, descendingOrder
            )
        }, callback) { null }
    }

    override fun training(
        token: String,
        trainingId: String,
        callback: (Result<TrainingWithSetsDto>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            trainingServiceDataSource.training(BearerToken(token).toString(), trainingId)
        }, callback) { null }
    }

    override fun updateTrainingSets(
        token: String,
        trainingId: String,
        updatedTrainingSetsData: UpdateTrainingSetsDto,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            trainingServiceDataSource.updateTrainingSets(
                BearerToken(token).toString(),
                trainingId, updatedTrainingSetsData
            )
        }, callback) { null }
    }

    override fun deleteTraining(token: String, trainingId: String, callback: (Result<Unit>) -> Unit): CancellableTask? {
        return retrofitUtils.createTask({
            trainingServiceDataSource.deleteTraining(BearerToken(token).toString(), trainingId)
        }, callback) { null }
    }

    override fun deleteTrainingsForDay(
        token: String,
        trainingsToDelete: TrainingsToDeleteDto,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            trainingServiceDataSource.deleteTrainingsForDay(BearerToken(token).toString(), trainingsToDelete)
        }, callback, ::deleteTrainingsError)
    }

    /**
     * liftWeight stays a BigDecimal all the way to the data source, so nothing here rounds or
     * scales it.
     */
    override fun lastThreeHighestMeanPropulsiveVelocityRepetitions(
        token: String,
        userId: String,
        exerciseUniqueName: String,
        liftWeight: BigDecimal,
        callback: (Result<List<RepetitionDto>>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            trainingServiceDataSource.lastThreeHighestMeanPropulsiveVelocityRepetitions(
                BearerToken(token).toString(), userId, exerciseUniqueName, liftWeight)
        }, callback) { null }
    }

    override fun getSpreadsheetForTrainingDay(
        token: String,
        dayTimestampInMilliseconds: Long,
        exerciseUniqueName: String,
        languageCode: String,
        spreadsheetUnit: SpreadsheetUnit,
        onlyConcentric: Boolean,
        forcedMainVelocityMetric: MainVelocityMetric?,
        callback: (Result<SpreadsheetContent>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            // Unlike trainings, the day timestamp is passed in milliseconds with no conversion.
            // The unit and metric go as raw values, and a null forcedMainVelocityMetric sends
            // null.
            trainingServiceDataSource.getSpreadsheetForTrainingDay(
                BearerToken(token).toString(),
                dayTimestampInMilliseconds, exerciseUniqueName, languageCode,
                spreadsheetUnit.rawValue, onlyConcentric, forcedMainVelocityMetric?.rawValue
            )
        }, callback, ::getSpreadsheetError)
    }

    override fun getUserPersonalRecordValue(
        token: String,
        exerciseId: String,
        recordField: RecordField,
        callback: (Result<UserPersonalRecordValue>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            // The RecordField enum is reduced to its rawValue for the request.
            trainingServiceDataSource.getUserPersonalRecordValue(
                BearerToken(token).toString(),
                exerciseId, recordField.rawValue
            )
        }, callback) { null }
    }

    /**
     * Like training and deleteTraining, this addresses a single training by id and reports only
     * success or failure through a Unit result.
     */
    override fun finishTraining(
        token: String,
        trainingId: String,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            trainingServiceDataSource.finishTraining(BearerToken(token).toString(), trainingId)
        }, callback) { null }
    }

    // The server's messages (uppercased by createTask) mapped to each endpoint's typed error; null
    // leaves the message in InvalidResponse.
    private fun createTrainingError(message: String): Throwable? = when (message) {
        // The branches compare by exact string equality, tried in order, and the substring test in
        // the else branch runs only when none of them match.
        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateTrainingError.MissingMandatoryFields
        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> CreateTrainingError.NotEnoughPermissions
        ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ExerciseNotFound
        ErrorMessage.PARENT_EXERCISE_DELETED.rawValue -> CreateTrainingError.ParentExerciseDeleted
        ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue -> CreateTrainingError.ParentExerciseNotFound
        ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue -> CreateTrainingError.NoValidSubscriptionDateFound
        ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue ->
            CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired
        else ->
            // A substring match; the error carries the uppercased message.
            if (message.contains(ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue))
                // The whole message is kept, because the match is partial and the text may hold
                // more than the marker constant.
                CreateTrainingError.InvalidFieldFormat(message)
            else null
    }

    private fun deleteTrainingsError(message: String): Throwable? = when (message) {
        // For day deletion only the missing-mandatory-fields message is typed; any other message
        // maps to null.
        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> DeleteTrainingsError.MissingMandatoryFields
        else -> null
    }

    private fun getSpreadsheetError(message: String): Throwable? = when (message) {
        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> GetSpreadsheetError.MissingMandatoryFields
        // ERROR_INVALID_FORMAT is a different constant from the ERROR_INVALID_FIELD_FORMAT used at
        // creation, and here it must match the whole message exactly.
        ErrorMessage.ERROR_INVALID_FORMAT.rawValue -> GetSpreadsheetError.InvalidFormat
        ErrorMessage.ERROR_NO_TRAININGS_TO_EXPORT.rawValue -> GetSpreadsheetError.NoTrainingsToExport
        else -> null
    }
}
