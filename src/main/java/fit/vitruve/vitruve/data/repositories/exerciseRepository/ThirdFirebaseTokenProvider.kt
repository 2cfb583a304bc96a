/*
 * Returns, on each invoke, a new FirebaseToken wrapping the string passed at construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class ThirdFirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
