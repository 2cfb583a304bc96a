/*
 * Supplies a FirebaseToken made from one refreshed token string and serves as the factory
 * registered for the FirebaseToken singleton.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FreshFirebaseToken(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
