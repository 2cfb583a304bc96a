package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/** Provides the refreshed FirebaseToken for DI registration */
internal class UpdateExerciseTokenProvider(private val newToken: String) :
    () -> FirebaseToken {
    /**
     * Each call builds a new FirebaseToken from the string given at construction.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
