/*
 * Each invocation returns a FirebaseToken built from the string captured at construction.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class TokenSupplier(
  private val newToken: String
) : () -> FirebaseToken {
  override fun invoke() = FirebaseToken(newToken)
}
