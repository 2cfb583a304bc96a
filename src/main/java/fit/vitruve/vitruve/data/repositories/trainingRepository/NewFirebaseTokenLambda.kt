/*
 * Wraps a fixed token string as a supplier that builds a new FirebaseToken from it on every call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseTokenLambda(val newToken: String): () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(this.newToken)
    }
}
