/*
 * Returns a FirebaseToken wrapping the string captured at construction, newly built on each
 * invocation.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class AddRepetitionsRetryTokenFactory(private val newToken: String) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
