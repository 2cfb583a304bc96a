/*
 * Wraps a fixed token string in a new FirebaseToken each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenFactory(private val newToken: String) : () -> FirebaseToken {
    override operator fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
