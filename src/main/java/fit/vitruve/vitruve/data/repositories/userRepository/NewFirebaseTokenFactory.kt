/*
 * Creates a FirebaseToken from the stored string on every invocation, in the same way as
 * FirebaseTokenProvider.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseTokenFactory(private val newToken: String) :
    () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
