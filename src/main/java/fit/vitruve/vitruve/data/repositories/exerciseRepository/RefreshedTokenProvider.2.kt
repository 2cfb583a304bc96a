/*
 * Returns a FirebaseToken around the refreshed token string on each call; TokenRefreshHandler
 * registers it as the FirebaseToken singleton.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class RefreshedTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
