/*
 * Supplies a fixed token string as a FirebaseToken each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseToken(private val newToken: String) : () -> FirebaseToken {
  override fun invoke(): FirebaseToken {
    return FirebaseToken(newToken)
  }
}
