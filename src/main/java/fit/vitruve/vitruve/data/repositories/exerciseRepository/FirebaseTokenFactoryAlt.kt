/*
 * Builds a FirebaseToken from the held token string each time it is called, taking no arguments.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenFactoryAlt(private val newToken: String): Function0<FirebaseToken> {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
