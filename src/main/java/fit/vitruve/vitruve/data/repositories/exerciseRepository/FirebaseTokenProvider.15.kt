/*
 * Supplies a FirebaseToken wrapping one fixed token string on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenProvider(
    private val newToken: String
):() -> FirebaseToken {
    override operator fun invoke(
    ) = FirebaseToken(newToken)
}
