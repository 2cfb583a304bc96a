package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Provides a new [FirebaseToken] containing the initialized [newToken] string value, used when
 * registering a refreshed user token.
 */
class NewTokenProvider(
    private val newToken: String,
) : () -> FirebaseToken {
    /**
     * Invokes the [NewTokenProvider] to obtain a [FirebaseToken] instance.
     *
     * @return The [FirebaseToken] containing a [newToken] value.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
