/*
 * Supplies a FirebaseToken built from the constructor's string; RetryTokenRefreshResultHandler
 * registers it after a refresh.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class RetryFirebaseTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken = FirebaseToken(
        token = newToken
    )
}
