/*
 * Wraps the exercise endpoints of the backend as callback-based operations. Each public method
 * builds a call on ExerciseServiceDataSource, with the raw token wrapped in BearerToken. It passes
 * that call-building lambda, the caller's callback and an error mapper to
 * RetrofitUtils.createTask, then returns the resulting CancellableTask. The private mappers turn
 * server message strings into typed errors for each group of endpoints, and methods that pass {
 * null } get no typed mapping. updateExercise is the only method that validates locally, and it
 * can finish without creating a task. internalUpdateExercise skips createTask and enqueues a call
 * the caller already built.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.dataSources.services.ExerciseServiceDataSource
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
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
import retrofit2.Call

class DefaultExerciseRepository(
    private val retrofitUtils: RetrofitUtils,
    internal val exerciseServiceDataSource: ExerciseServiceDataSource
) : ExerciseRepository {
    /**
     * Holds the UpdateExerciseMapper object itself, so dtoToMap in updateExercise is called on
     * that shared object.
     */
    private val updateExerciseMapper: UpdateExerciseMapper = UpdateExerciseMapper

    override fun athleteExercisesForTraining(
        token: String,
        callback: (Result<List<ExerciseDto>>) -> Unit
    ): CancellableTask? {
        // The call is built inside the lambda handed to createTask, not here, and
        // fetchExercisesError decides which server messages become FetchExercisesError values.
        return retrofitUtils.createTask({
            exerciseServiceDataSource.athleteExercisesForTraining(BearerToken(token).toString())
        }, callback, ::fetchExercisesError)
    }

    override fun athleteExercisesForTrainingHistory(
        token: String,
        callback: (Result<List<ExerciseDto>>) -> Unit
    ): CancellableTask? {
        // Shares the FetchExercisesError mapping with the training list, so the same server
        // messages give the same typed errors.
        return retrofitUtils.createTask({
            exerciseServiceDataSource.athleteExercisesForTrainingHistory(
                BearerToken(token).toString()
            )
        }, callback, ::fetchExercisesError)
    }

    override fun updateExercise(
        token: String,
        exerciseId: String,
        updateExerciseDto: UpdateExerciseDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask? {
        // There are two emptiness checks because a DTO that passes isEmpty can still map to an
        // empty map. In both cases the callback gets NoExerciseData at once and no request is
        // made.
        if (updateExerciseDto.isEmpty()) {
            callback(Result.failure(
                UpdateExercisesError.NoExerciseData()
            ))
            // Returning null tells the caller there is no task to cancel, because the callback has
            // already run.
            return null
        }

        val updateExerciseMap = updateExerciseMapper.dtoToMap(updateExerciseDto)

        if (updateExerciseMap.isEmpty()) {
            callback(
                Result.failure(
                    UpdateExercisesError.NoExerciseData()
                )
            )
            return null
        }

        // The mapped key/value form is sent, not the DTO, so only the entries the mapper produced
        // reach the server.
        return retrofitUtils.createTask({
            exerciseServiceDataSource.updateExercise(
                BearerToken(token).toString(),
                exerciseId,
                updateExerciseMap
            )
        }, callback, ::updateExercisesError)
    }

    override fun exercise(
        token: String,
        exerciseId: String,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask? {
        // { null } means no server message maps to a typed error for this endpoint.
        return retrofitUtils.createTask({
            exerciseServiceDataSource.exercise(BearerToken(token).toString(), exerciseId)
        }, callback, { null })
    }

    override fun exercisesTemplates(
        token: String,
        callback: (Result<List<ExerciseTemplateDto>>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            exerciseServiceDataSource.exercisesTemplates(BearerToken(token).toString())
        }, callback, ::fetchExercisesError)
    }

    override fun downloadExercise(
        token: String,
        userId: String,
        templateFirebaseId: String,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask? {
        // Download failures go through fetchExercisesError, the same mapper the exercise lists
        // use.
        return retrofitUtils.createTask({
            exerciseServiceDataSource.downloadExercise(
                BearerToken(token).toString(),
                userId,
                templateFirebaseId
            )
        }, callback, ::fetchExercisesError)
    }

    override fun deleteUserExercise(
        token: String,
        exerciseId: String,
        hardDelete: Boolean,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask? {
        // hardDelete is forwarded unchanged, and errors get no typed mapping.
        return retrofitUtils.createTask({
            exerciseServiceDataSource.deleteUserExercise(
                BearerToken(token).toString(),
                exerciseId,
                hardDelete
            )
        }, callback, { null })
    }

    override fun muscles(
        token: String,
        callback: (Result<List<ExerciseMuscle>>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            exerciseServiceDataSource.muscles(BearerToken(token).toString())
        }, callback, { null })
    }

    override fun tags(
        token: String,
        callback: (Result<ExerciseTag>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            exerciseServiceDataSource.tags(BearerToken(token).toString())
        }, callback, { null })
    }

    override fun icons(
        token: String,
        page: Int,
        limit: Int,
        callback: (Result<List<ExerciseIconDto>>) -> Unit
    ): CancellableTask? {
        // Paging values are forwarded as given, with no range check here.
        return retrofitUtils.createTask({
            exerciseServiceDataSource.icons(BearerToken(token).toString(), page, limit)
        }, callback, { null })
    }

    override fun createExercise(
        token: String,
        userId: String,
        newExerciseDto: NewExerciseDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask? {
        // createExerciseError first checks the custom-exercise limit and then falls back to the
        // template mapper. For example, MAX_FAVOURITES_REACHED becomes
        // CreateExerciseError.MaxFavoritesCount, and an unknown message becomes null.
        return retrofitUtils.createTask({
            exerciseServiceDataSource.createNewExercise(
                BearerToken(token).toString(),
                userId,
                newExerciseDto
            )
        }, callback, ::createExerciseError)
    }

    override fun createExerciseFromTemplate(
        token: String,
        userId: String,
        newExerciseFromTemplateDto: NewExerciseFromTemplateDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            exerciseServiceDataSource.createExerciseFromTemplate(
                BearerToken(token).toString(),
                userId,
                newExerciseFromTemplateDto
            )
        }, callback, ::createExerciseFromTemplateError)
    }

    override fun editNoCustomExercise(
        token: String,
        exerciseId: String,
        updateNoCustomExerciseDto: UpdateNoCustomExerciseDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            exerciseServiceDataSource.editNoCustomExercise(
                BearerToken(token).toString(),
                exerciseId,
                updateNoCustomExerciseDto
            )
        }, callback, ::editExerciseError)
    }

    override fun editCustomExercise(
        token: String,
        exerciseId: String,
        updateCustomExerciseDto: UpdateCustomExerciseDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask? {
        return retrofitUtils.createTask({
            exerciseServiceDataSource.editCustomExercise(
                BearerToken(token).toString(),
                exerciseId,
                updateCustomExerciseDto
            )
        }, callback, ::editExerciseError)
    }

    // Sends an update call rebuilt after a token refresh; its outcome reaches callback.
    internal fun internalUpdateExercise(call: Call<ExerciseDto>, callback: (Result<ExerciseDto>) -> Unit) {
        // No CancellableTask is created here, so the only handle on this request is the Call the
        // caller passed in.
        call.enqueue(UpdateExerciseCallback(callback))
    }

    // The server's message (uppercased) mapped to each endpoint's typed error; null leaves it an
    // InvalidResponse.
    private fun fetchExercisesError(message: String): Throwable? = when (message) {
        ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
        ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
        else -> null
    }

    /**
     * Adds one message to the template mapping and delegates the rest, so both create paths share
     * MISSING_MANDATORY_FIELDS, MAX_CUSTOM_TAGS_FOR_USER and MAX_FAVOURITES_REACHED.
     */
    private fun createExerciseError(message: String): Throwable? = when (message) {
        ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue ->
            CreateExerciseError.LimitReachedExercise()
        else -> createExerciseFromTemplateError(message)
    }

    private fun createExerciseFromTemplateError(message: String): Throwable? = when (message) {
        // These errors are referenced without a constructor call, unlike the other branches, which
        // build a new instance on every match.
        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields
        ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
        else -> null
    }

    /**
     * Every branch yields an UpdateExercisesError, including MaxFavouritesReached for the
     * favourites limit.
     */
    private fun updateExercisesError(message: String): Throwable? = when (message) {
        ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
        ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> UpdateExercisesError.MaxFavouritesReached()
        else -> null
    }

    /**
     * Shares its first three branches with updateExercisesError but differs on the rest. The
     * favourites limit gives CreateExerciseError.MaxFavoritesCount instead of
     * MaxFavouritesReached, and MAX_CUSTOM_TAGS_FOR_USER is also recognised.
     */
    private fun editExerciseError(message: String): Throwable? = when (message) {
        ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
        ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
        ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
        else -> null
    }
}
