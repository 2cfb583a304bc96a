/*
 * Each call builds a new FirebaseToken around the refreshed token string; TagsTokenCallback
 * registers it as the FirebaseToken singleton provider.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class TagsNewTokenProvider(
    val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
