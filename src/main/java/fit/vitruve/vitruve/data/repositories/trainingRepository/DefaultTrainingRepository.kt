package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.dataSources.services.TrainingServiceDataSource
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.CancellableTask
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
 * Each method takes the raw token string and wraps it with BearerToken before calling the data
 * source, so callers must not add a prefix themselves. Every call goes through
 * retrofitUtils.createTask, which gets the callback and builds the returned CancellableTask.
 */
class DefaultTrainingRepository (private val retrofitUtils: RetrofitUtils,
                                 private val trainingServiceDataSource: TrainingServiceDataSource) :
    TrainingRepository {

    override fun createTraining(
        token: String,
        training: NewTrainingDto,
        callback: (Result<CreatedTrainingDto>) -> Unit
    ): CancellableTask? {
        // createTask checks connectivity, refreshes the token on auth or server errors and reports failures
        return retrofitUtils.createTask(callback) {
            trainingServiceDataSource.createTraining(BearerToken(token).toString(), training)
        }
    }

    override fun trainings(
        token: String,
        exerciseUniqueName: String?,
        fromDate: Date?,
        toDate: Date?,
        page: Int?,
        limit: Int?,
        descendingOrder: Boolean,
        callback: (Result<List<TrainingDto>>) -> Unit
    ): CancellableTask? {
        // The date conversion sits inside the task block, so it runs only when the task runs its
        // request, together with the call.
        return retrofitUtils.createTask(callback) {
            // Integer division truncates milliseconds to whole seconds, so 1_700_000_123_999 ms
            // becomes 1_700_000_123 s. A null date stays null rather than becoming zero.
            val fromSeconds = fromDate?.time?.div(1000)
            val toSeconds = toDate?.time?.div(1000)
            trainingServiceDataSource.trainings(
                BearerToken(token).toString(),
                exerciseUniqueName, fromSeconds, toSeconds, page, limit, descendingOrder
            )
        }
    }

    override fun training(
        token: String,
        trainingId: String,
        callback: (Result<TrainingWithSetsDto>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            trainingServiceDataSource.training(BearerToken(token).toString(), trainingId)
        }
    }

    override fun updateTrainingSets(
        token: String,
        trainingId: String,
        updatedTrainingSetsData: UpdateTrainingSetsDto,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            trainingServiceDataSource.updateTrainingSets(
                BearerToken(token).toString(),
                trainingId, updatedTrainingSetsData
            )
        }
    }

    override fun deleteTraining(token: String, trainingId: String, callback: (Result<Unit>) -> Unit): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            trainingServiceDataSource.deleteTraining(BearerToken(token).toString(), trainingId)
        }
    }

    override fun deleteTrainingsForDay(
        token: String,
        trainingsToDelete: TrainingsToDeleteDto,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            trainingServiceDataSource.deleteTrainingsForDay(BearerToken(token).toString(), trainingsToDelete)
        }
    }

    override fun lastThreeHighestMeanPropulsiveVelocityRepetitions(
        token: String,
        userId: String,
        exerciseUniqueName: String,
        liftWeight: BigDecimal,
        callback: (Result<List<RepetitionDto>>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            // liftWeight is passed through as a BigDecimal unchanged, with no rounding or scaling
            // here.
            trainingServiceDataSource.lastThreeHighestMeanPropulsiveVelocityRepetitions(
                BearerToken(token).toString(), userId, exerciseUniqueName, liftWeight)
        }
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
        return retrofitUtils.createTask(callback) {
            // This day timestamp goes through in milliseconds without conversion, unlike the date
            // range in trainings, which is sent in seconds. The enums are passed as their
            // rawValue. A null forcedMainVelocityMetric is passed as null.
            trainingServiceDataSource.getSpreadsheetForTrainingDay(
                BearerToken(token).toString(),
                dayTimestampInMilliseconds, exerciseUniqueName, languageCode,
                spreadsheetUnit.rawValue, onlyConcentric, forcedMainVelocityMetric?.rawValue
            )
        }
    }

    override fun getUserPersonalRecordValue(
        token: String,
        exerciseId: String,
        recordField: RecordField,
        callback: (Result<UserPersonalRecordValue>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            // The enum is sent as its rawValue, so a renamed constant changes nothing on the wire
            // unless its rawValue changes too.
            trainingServiceDataSource.getUserPersonalRecordValue(
                BearerToken(token).toString(),
                exerciseId, recordField.rawValue
            )
        }
    }

    override fun finishTraining(
        token: String,
        trainingId: String,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            trainingServiceDataSource.finishTraining(BearerToken(token).toString(), trainingId)
        }
    }
}
