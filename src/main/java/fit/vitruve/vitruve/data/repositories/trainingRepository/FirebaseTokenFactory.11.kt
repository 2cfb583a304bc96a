/*
 * Returns a new FirebaseToken wrapping the captured string each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenFactory(private val newToken: String) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken)
}
