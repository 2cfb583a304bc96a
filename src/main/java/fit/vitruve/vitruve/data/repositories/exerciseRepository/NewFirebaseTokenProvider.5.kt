/*
 * Returns a FirebaseToken wrapping the captured refreshed token string on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
