/*
 * Produces a FirebaseToken wrapping the string given at construction each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class RetryTokenSupplier(
  private val newToken: String
) : () -> FirebaseToken {
  override fun invoke() = FirebaseToken(newToken)
}
