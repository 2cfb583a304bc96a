/*
 * Returns a new FirebaseToken wrapping the same fixed token string on each invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class DownloadExerciseRetryTokenProvider(private val newToken: String) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }

}
