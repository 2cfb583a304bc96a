/*
 * Supplies a FirebaseToken built from the refreshed token string captured at construction.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class GetCurrentUserRefreshedTokenSupplier(private val newToken: String) : () -> FirebaseToken {
    override operator fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
