/*
 * Returns a fresh FirebaseToken around the stored string on each call, passing it positionally.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenProviderVariant(
    private val newToken: String
) : () -> FirebaseToken {

    override fun invoke() = FirebaseToken(
        newToken
    )
}
