/*
 * Returns a FirebaseToken that wraps the token string given at construction;
 * ExerciseTokenRefreshHandler registers it as the singleton provider.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
