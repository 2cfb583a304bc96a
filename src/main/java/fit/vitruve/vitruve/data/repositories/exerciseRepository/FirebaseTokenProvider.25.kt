/*
 * Returns a new FirebaseToken wrapping the stored string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {

    override fun invoke() = FirebaseToken(
        value = newToken
    )
}
