/*
 * A factory that returns a new FirebaseToken wrapping the stored string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class RetryTrainingTokenFactory(
    private val newToken: String
) : () -> FirebaseToken {
    
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
