/*
 * Adapts a fixed token string to the zero-argument factory form used when registering the
 * FirebaseToken singleton. Each call returns a new wrapper.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/** Supplies a [FirebaseToken] built from [newToken]. */
internal class FirebaseTokenProvider(private val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
