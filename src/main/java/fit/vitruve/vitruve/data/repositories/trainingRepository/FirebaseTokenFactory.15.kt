/*
 * Supplies a FirebaseToken that wraps the fixed string given at construction, on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenFactory(val newToken: String) :
    () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
