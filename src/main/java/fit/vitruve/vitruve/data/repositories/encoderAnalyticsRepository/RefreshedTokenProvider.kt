package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Provides the refreshed token as a [FirebaseToken].
 */
class RefreshedTokenProvider(

    private val newToken: String,

    ) : () -> FirebaseToken {
    /**
     * Every call returns a new FirebaseToken holding the same string.
     */
    override fun invoke(): FirebaseToken =
        FirebaseToken(newToken)
}
