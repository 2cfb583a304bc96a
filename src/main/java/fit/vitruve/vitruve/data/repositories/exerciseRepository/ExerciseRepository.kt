/*
 * Declares the callback-based contract for exercise data: template, tag, muscle and icon
 * catalogues, single-exercise lookup, creating an exercise from scratch or from a template, edits,
 * downloads, deletion and the athlete's exercise lists. Each operation takes an auth token and its
 * own arguments, and reports its outcome through a Result callback rather than a return value.
 * Each also returns a nullable CancellableTask for the work it started.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.CancellableTask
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

/**
 * Every method has the same shape: the token first, then the request's own arguments, then a
 * callback typed to the expected payload. The returned CancellableTask is nullable, so a caller
 * must handle getting no task handle back.
 */
interface ExerciseRepository {

    /**
     * Templates, muscles and icons come back as lists, while tags yields a single ExerciseTag
     * value. Icons are also paged by page and limit. Edits are split by DTO into
     * UpdateCustomExerciseDto and UpdateNoCustomExerciseDto, and deleteUserExercise passes its
     * hardDelete flag along with the exercise id.
     */
    fun exercisesTemplates(
        token: String,
        callback: (Result<List<ExerciseTemplateDto>>) -> Unit
    ): CancellableTask?

    fun tags(
        token: String,
        callback: (Result<ExerciseTag>) -> Unit
    ): CancellableTask?

    fun muscles(
        token: String,
        callback: (Result<List<ExerciseMuscle>>) -> Unit
    ): CancellableTask?

    fun icons(
        token: String,
        page: Int,
        limit: Int,
        callback: (Result<List<ExerciseIconDto>>) -> Unit
    ): CancellableTask?

    fun exercise(
        token: String,
        exerciseId: String,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask?

    fun downloadExercise(
        token: String,
        userId: String,
        templateFirebaseId: String,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask?

    fun editCustomExercise(
        token: String,
        exerciseId: String,
        updateCustomExerciseDto: UpdateCustomExerciseDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask?

    fun editNoCustomExercise(
        token: String,
        exerciseId: String,
        updateCustomExerciseDto: UpdateNoCustomExerciseDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask?

    fun createExercise(
        token: String,
        userId: String,
        createExerciseDTO: NewExerciseDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask?

    fun createExerciseFromTemplate(
        token: String,
        userId: String,
        createExerciseDTO: NewExerciseFromTemplateDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask?

    fun updateExercise(
        token: String,
        exerciseId: String,
        updateExerciseDto: UpdateExerciseDto,
        callback: (Result<ExerciseDto>) -> Unit
    ): CancellableTask?

    fun deleteUserExercise(
        token: String,
        exerciseId: String,
        hardDelete: Boolean,
        callback: (Result<Unit>) -> Unit
    ): CancellableTask?

    fun athleteExercisesForTraining(
        token: String,
        callback: (Result<List<ExerciseDto>>) -> Unit
    ): CancellableTask?

    fun athleteExercisesForTrainingHistory(
        token: String,
        callback: (Result<List<ExerciseDto>>) -> Unit
    ): CancellableTask?
}
