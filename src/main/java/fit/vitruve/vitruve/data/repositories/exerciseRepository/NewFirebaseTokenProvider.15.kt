package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * A utility callback wrapper that provides an instance of [FirebaseToken] with
 * a new value
 *
 * @property newToken the new token value
 */
internal class NewFirebaseTokenProvider(
    private val newToken: String,
) : () -> FirebaseToken {
    /**
     * Each call builds a fresh FirebaseToken holding the same captured string.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(value = newToken)
}
