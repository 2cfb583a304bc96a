/*
 * Wraps a refreshed token string as a no-argument function that builds a FirebaseToken from it.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenProvider(val newToken:String) : Function0<FirebaseToken> {

    override fun invoke()= FirebaseToken(newToken)

}
