/*
 * Each call returns a new FirebaseToken wrapping the fixed token string supplied at construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

private class FirebaseTokenFactory(private val newToken: String) :
    () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
