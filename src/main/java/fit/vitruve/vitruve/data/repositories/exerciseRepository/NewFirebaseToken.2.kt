/*
 * Supplier that wraps its stored token string in a new FirebaseToken on every call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseToken(private val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
