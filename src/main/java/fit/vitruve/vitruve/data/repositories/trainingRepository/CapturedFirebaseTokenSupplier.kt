/*
 * Supplies a FirebaseToken wrapping the string captured at construction, returning a new wrapper
 * on each call.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class CapturedFirebaseTokenSupplier( val newToken: String ) :  () -> FirebaseToken{
   override fun invoke(): FirebaseToken {
      return FirebaseToken(newToken)
   }
}
