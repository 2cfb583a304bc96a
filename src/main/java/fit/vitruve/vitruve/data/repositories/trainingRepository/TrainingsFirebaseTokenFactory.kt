/*
 * Wraps a token string in a function object that returns a new FirebaseToken holding that string
 * on each call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class TrainingsFirebaseTokenFactory(private val newToken: String): () -> FirebaseToken {
    override operator fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
