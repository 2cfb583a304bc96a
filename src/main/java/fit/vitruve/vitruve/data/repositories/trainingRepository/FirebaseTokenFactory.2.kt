/*
 * Produces a new FirebaseToken wrapping the refreshed token string on every invocation, used as a
 * registration factory.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenFactory(private val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(this@FirebaseTokenFactory.newToken)
    }
}
