/*
 * Supplies a FirebaseToken built from the string given at construction, each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseTokenProvider(private val newToken: String): () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
