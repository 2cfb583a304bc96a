/*
 * Holds a token string and, each time it is invoked, wraps it in a new FirebaseToken.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenFactory(
    private val newToken: String
) : Function0<FirebaseToken> {

    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
