package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Factory registered with the DI container that supplies a [FirebaseToken]
 * built from the captured [newToken].
 */
internal class FirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {
    /**
     * Builds a new FirebaseToken from the captured string on every invocation.
     */
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
