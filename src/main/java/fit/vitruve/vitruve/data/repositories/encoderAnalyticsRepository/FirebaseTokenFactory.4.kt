/*
 * Wraps a token string in a zero-argument function that builds a new FirebaseToken from it on each
 * call.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenFactory(private val newToken: String): () -> FirebaseToken{
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
