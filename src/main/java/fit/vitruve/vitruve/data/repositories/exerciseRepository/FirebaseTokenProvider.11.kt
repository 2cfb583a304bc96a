package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * A class that provides an instance of [FirebaseToken] based on a new token value.
 * Implements the [Function0] interface with no parameters and a [FirebaseToken] return type.
 *
 * @property newToken A [String] containing the new token value.
 */
class FirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {
    /**
     * Each call builds a new FirebaseToken from the same captured string; RefreshHandler passes
     * this to registerSingleton.
     */
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
