/*
 * Supplies a FirebaseToken built from a refreshed token string, for use as a singleton factory.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class MusclesFirebaseTokenFactory(
    private val newToken: String
) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
