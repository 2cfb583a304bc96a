/*
 * Supplies a FirebaseToken wrapping the token string captured at construction, for registration as
 * a provider.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class TagsFirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }

}
