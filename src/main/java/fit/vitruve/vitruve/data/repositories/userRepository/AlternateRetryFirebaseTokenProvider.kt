/*
 * Function object that returns a new FirebaseToken wrapping the string fixed at construction, on
 * each call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class AlternateRetryFirebaseTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken = FirebaseToken(
        token = newToken
    )
}
