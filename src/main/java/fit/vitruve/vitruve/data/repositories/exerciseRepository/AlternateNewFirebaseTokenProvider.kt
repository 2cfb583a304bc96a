package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * A utility callback wrapper that provides an instance of [FirebaseToken] with
 * a new value
 *
 * @property newToken the new token value
 */
private class AlternateNewFirebaseTokenProvider(
    private val newToken: String,
) : () -> FirebaseToken {
    /**
     * Returns a new FirebaseToken with the captured value on every call and never caches it.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
