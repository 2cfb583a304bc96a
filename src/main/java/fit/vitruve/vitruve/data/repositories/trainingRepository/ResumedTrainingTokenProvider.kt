/*
 * Supplies a FirebaseToken built from the token string captured at construction, on every invoke.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class ResumedTrainingTokenProvider(private val newToken: String) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }

}
