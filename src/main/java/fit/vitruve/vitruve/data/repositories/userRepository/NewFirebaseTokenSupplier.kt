/*
 * Supplies a FirebaseToken built from the string captured at construction.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class NewFirebaseTokenSupplier(private val newToken : String) : () -> FirebaseToken {
    override fun invoke() = FirebaseToken(newToken);
}
