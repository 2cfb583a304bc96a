package fit.vitruve.vitruve.domain.useCases.exercise.fromTemplate

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.NewExercise

interface FromTemplateUseCase {
    /**
     * Declares what execute may throw. A mapping error can occur even after the repository call
     * succeeded.
     */
    @Throws(
        VitruveUserExerciseMapperError::class,
        NetworkServiceError::class,
        AuthenticationError::class
    )
    suspend fun execute(
        token: String,
        userId: String,
        newExerciseData: NewExercise
    ): Exercise
}
