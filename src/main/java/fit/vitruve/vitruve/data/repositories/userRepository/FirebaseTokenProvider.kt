/*
 * Wraps a fixed token string as a function that returns it as a FirebaseToken on every call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenProvider(
        val newToken: String
    ) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken = FirebaseToken(this.newToken)
}
