/*
 * Each call builds a fresh FirebaseToken around the token string captured at construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenSupplier(
    private val newToken: String
) : (() -> FirebaseToken) {
    override fun invoke() = FirebaseToken(newToken)
}
