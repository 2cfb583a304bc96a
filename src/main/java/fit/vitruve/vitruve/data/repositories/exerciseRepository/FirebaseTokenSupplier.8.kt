package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Supplier of a [FirebaseToken]
 *
 * Called from the [ExercisesTemplatesTokenRefreshHandler]
 */
class FirebaseTokenSupplier(val newToken: String) : () -> FirebaseToken {
    /**
     * Each call builds a new FirebaseToken that wraps the same newToken string.
     */
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
