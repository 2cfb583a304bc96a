/*
 * Wraps the token string captured at construction in a new FirebaseToken on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseTokenProvider(
    private val newToken: String
): () -> FirebaseToken {
    override fun invoke(): FirebaseToken  {
        return FirebaseToken(
            token = newToken
        )
    }
}
