package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.dataSources.services.ExerciseServiceDataSource
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.data.models.exercise.UpdateCustomExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateNoCustomExerciseDto
import fit.vitruve.vitruve.data.models.mappers.UpdateExerciseMapper
import fit.vitruve.vitruve.data.utils.RetrofitUtils

/**
 * Every method wraps the raw token in BearerToken, sends its string form as the first argument,
 * and builds the request through retrofitUtils.createTask, which is handed the caller's callback
 * and whose task is returned.
 */
class DefaultExerciseRepository(
    private val retrofitUtils: RetrofitUtils,
    private val exerciseServiceDataSource: ExerciseServiceDataSource
) : ExerciseRepository {
    private val updateExerciseMapper: UpdateExerciseMapper = UpdateExerciseMapper

    override fun athleteExercisesForTraining(
        token: String,
        callback: (Result<List<ExerciseDto>>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(token).toString())
        }
    }

    override fun athleteExercisesForTrainingHistory(
        token: String,
        callback: (Result<List<ExerciseDto>>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.athleteExercisesForTrainingHistory(
                BearerToken(token).toString()
            )
        }
    }

    override fun updateExercise(
        token: String,
        exerciseId: String,
        updateExerciseDto: UpdateExerciseDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask? {
        // An update with no data is rejected here, before any request is made. The failure is
        // delivered through the callback at once, and the method returns null, so the caller has
        // no task to cancel.
        if (updateExerciseDto.isEmpty()) {
            callback(Result.failure(
                UpdateExercisesError.NoExerciseData()
            ))
            return null
        }

        // The map, not the DTO, becomes the request payload. The edit methods below send their
        // DTOs as they are.
        val updateExerciseMap = updateExerciseMapper.dtoToMap(updateExerciseDto)

        // The mapped result is checked on its own. If it has no entries, the same NoExerciseData
        // failure is reported, null is returned, and no request is sent.
        if (updateExerciseMap.isEmpty()) {
            callback(
                Result.failure(
                    UpdateExercisesError.NoExerciseData()
                )
            )
            return null
        }

        // Only reached when both the DTO and its map are non-empty.
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.updateExercise(
                BearerToken(token).toString(),
                exerciseId,
                updateExerciseMap
            )
        }
    }

    override fun exercise(
        token: String,
        exerciseId: String,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.exercise(BearerToken(token).toString(), exerciseId)
        }
    }

    override fun exercisesTemplates(
        token: String,
        callback: (Result<List<ExerciseTemplateDto>>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.exercisesTemplates(BearerToken(token).toString())
        }
    }

    /**
     * The result carries no value, so a caller only learns whether the download succeeded or
     * failed.
     */
    override fun downloadExercise(
        token: String,
        userId: String,
        templateFirebaseId: String,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.downloadExercise(
                BearerToken(token).toString(),
                userId,
                templateFirebaseId
            )
        }
    }

    /**
     * hardDelete is forwarded unchanged; this method does not choose between delete modes.
     */
    override fun deleteUserExercise(
        token: String,
        exerciseId: String,
        hardDelete: Boolean,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.deleteUserExercise(
                BearerToken(token).toString(),
                exerciseId,
                hardDelete
            )
        }
    }

    override fun muscles(
        token: String,
        callback: (Result<List<ExerciseMuscle>>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.muscles(BearerToken(token).toString())
        }
    }

    override fun tags(
        token: String,
        callback: (Result<ExerciseTag>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.tags(BearerToken(token).toString())
        }
    }

    /**
     * page and limit are passed through without range checks, so zero or negative values reach the
     * service as given.
     */
    override fun icons(
        token: String,
        page: Int,
        limit: Int,
        callback: (Result<List<ExerciseIconDto>>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.icons(BearerToken(token).toString(), page, limit)
        }
    }

    override fun createExercise(
        token: String,
        userId: String,
        newExerciseDto: NewExerciseDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.createNewExercise(
                BearerToken(token).toString(),
                userId,
                newExerciseDto
            )
        }
    }

    override fun createExerciseFromTemplate(
        token: String,
        userId: String,
        newExerciseFromTemplateDto: NewExerciseFromTemplateDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.createExerciseFromTemplate(
                BearerToken(token).toString(),
                userId,
                newExerciseFromTemplateDto
            )
        }
    }

    /**
     * This method and editCustomExercise take different DTO types and reach separate service
     * calls, so the caller must pick the one that matches the exercise.
     */
    override fun editNoCustomExercise(
        token: String,
        exerciseId: String,
        updateNoCustomExerciseDto: UpdateNoCustomExerciseDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.editNoCustomExercise(
                BearerToken(token).toString(),
                exerciseId,
                updateNoCustomExerciseDto
            )
        }
    }

    override fun editCustomExercise(
        token: String,
        exerciseId: String,
        updateCustomExerciseDto: UpdateCustomExerciseDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask(callback) {
            exerciseServiceDataSource.editCustomExercise(
                BearerToken(token).toString(),
                exerciseId,
                updateCustomExerciseDto
            )
        }
    }
}
