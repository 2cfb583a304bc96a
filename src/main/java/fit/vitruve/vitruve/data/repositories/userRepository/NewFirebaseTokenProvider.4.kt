/*
 * Acts as a zero-argument factory that returns a new FirebaseToken wrapping the fixed newToken
 * string on every call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class NewFirebaseTokenProvider(private val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(this.newToken)
    }
}
