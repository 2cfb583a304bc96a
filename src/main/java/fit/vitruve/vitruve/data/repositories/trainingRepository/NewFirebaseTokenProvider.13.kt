/*
 * Returns a FirebaseToken wrapping the same fixed string on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseTokenProvider(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
