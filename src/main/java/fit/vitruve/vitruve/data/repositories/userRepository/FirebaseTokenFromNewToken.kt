/*
 * Wraps a refreshed token string as a no-argument function that builds a new FirebaseToken on each
 * call.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenFromNewToken(private val newToken: String) : Function0<FirebaseToken>
{
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
