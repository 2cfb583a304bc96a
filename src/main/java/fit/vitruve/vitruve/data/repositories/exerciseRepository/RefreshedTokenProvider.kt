/*
 * Builds a new FirebaseToken from the captured string on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class RefreshedTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override operator fun invoke() =
        FirebaseToken(newToken)
}
