/*
 * Factory that always returns a FirebaseToken wrapping the refreshed token string it was built
 * with.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class MusclesFirebaseTokenFactory(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
