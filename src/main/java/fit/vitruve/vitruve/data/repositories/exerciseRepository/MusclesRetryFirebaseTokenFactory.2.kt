/*
 * Returns a new FirebaseToken wrapping the same fixed string on each call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class MusclesRetryFirebaseTokenFactory(
    private val newToken: String
) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
