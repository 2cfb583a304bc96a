/*
 * Returns a new FirebaseToken wrapping the stored token string on every call to invoke.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class FirebaseTokenSupplierCopy (
  private val newToken: String
): () -> FirebaseToken {
  override fun invoke(): FirebaseToken{
    return FirebaseToken(newToken)
  }
}
