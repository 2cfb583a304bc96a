/*
 * Acts as a token factory: each invocation returns a new FirebaseToken built from the one stored
 * string.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class ResentTrainingTokenFactory(
    private val newToken: String
) : () -> FirebaseToken {
    
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }
}
