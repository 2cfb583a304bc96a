/*
 * Factory that wraps the stored token in a new FirebaseToken each time it is invoked, with nothing
 * cached between calls.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class RetryFirebaseTokenProvider(private val newToken: String) :
    () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
