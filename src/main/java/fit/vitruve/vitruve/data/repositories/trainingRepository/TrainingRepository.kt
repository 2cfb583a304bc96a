package fit.vitruve.vitruve.data.repositories.trainingRepository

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

import java.math.BigDecimal
import java.util.Date

/**
 * Repository for training data.
 */
interface TrainingRepository {
    /**
     * Every method reports its outcome to callback as a Result, either success or failure. Each
     * returns a CancellableTask the caller can keep to cancel the request, or null when the request
     * could not be built (the callback has then had the failure).
     */
    fun createTraining(
        token: String,
        training: NewTrainingDto,
        callback: (Result<CreatedTrainingDto>) -> Unit
    ): CancellableTask?

    fun deleteTraining(token: String, trainingId: String, callback: (Result<Unit>) -> Unit): CancellableTask?

    /**
     * Takes the whole batch in one call, while deleteTraining takes a single id.
     */
    fun deleteTrainingsForDay(
        token: String,
        trainingsToDelete: TrainingsToDeleteDto,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask?

    fun finishTraining(token: String, trainingId: String, callback: (Result<Unit>) -> Unit): CancellableTask?

    /**
     * The day is given in milliseconds, so a timestamp in seconds would be read 1000 times too
     * small.
     */
    fun getSpreadsheetForTrainingDay(
        token: String,
        dayTimestampInMilliseconds: Long,
        exerciseUniqueName: String,
        languageCode: String,
        spreadsheetUnit: SpreadsheetUnit,
        onlyConcentric: Boolean,
        forcedMainVelocityMetric: MainVelocityMetric?,
        callback: (Result<SpreadsheetContent>) -> Unit
    ): CancellableTask?

    fun getUserPersonalRecordValue(
        token: String,
        exerciseId: String,
        recordField: RecordField,
        callback: (Result<UserPersonalRecordValue>) -> Unit
    ): CancellableTask?

    fun lastThreeHighestMeanPropulsiveVelocityRepetitions(
        token: String,
        userId: String,
        exerciseUniqueName: String,
        liftWeight: BigDecimal,
        callback: (Result<List<RepetitionDto>>) -> Unit
    ): CancellableTask?

    fun training(token: String, trainingId: String, callback: (Result<TrainingWithSetsDto>) -> Unit): CancellableTask?

    /**
     * page and limit are nullable, so a caller may leave paging out. fromDate and toDate bound the
     * range.
     */
    fun trainings(
        token: String,
        exerciseUniqueName: String,
        fromDate: Date?,
        toDate: Date?,
        page: Int?,
        limit: Int?,
        descendingOrder: Boolean,
        callback: (Result<List<TrainingDto>>) -> Unit
    ): CancellableTask?

    /**
     * Success carries only Unit, so the caller learns just whether the update went through.
     */
    fun updateTrainingSets(
        token: String,
        trainingId: String,
        updatedTrainingSetsData: UpdateTrainingSetsDto,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask?
}
