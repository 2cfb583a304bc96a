/*
 * Supplies a FirebaseToken wrapping the string it was constructed with, on every invocation.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class ExerciseTokenSupplier(
    private val newToken: String
) : () -> FirebaseToken {
    override fun invoke(): FirebaseToken = FirebaseToken(newToken)
}
