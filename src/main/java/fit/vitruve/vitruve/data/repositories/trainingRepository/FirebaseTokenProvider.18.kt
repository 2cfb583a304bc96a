/*
 * Acts as a provider function that returns a new FirebaseToken around one fixed token string on
 * every call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class FirebaseTokenProvider(private val newToken: String) : () -> FirebaseToken {

    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
