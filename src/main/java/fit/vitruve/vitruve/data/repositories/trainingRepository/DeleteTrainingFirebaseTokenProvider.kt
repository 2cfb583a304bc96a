/*
 * Supplies a fixed Firebase token: every invoke wraps the string captured at construction in a new
 * FirebaseToken.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class DeleteTrainingFirebaseTokenProvider(
    private val newToken: String,
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
