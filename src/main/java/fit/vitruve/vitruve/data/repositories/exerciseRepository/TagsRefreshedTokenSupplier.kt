/*
 * Acts as a supplier function, returning a new FirebaseToken around the stored string on every
 * call.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

internal class TagsRefreshedTokenSupplier(private val newToken: String):()-> FirebaseToken {
    override fun invoke(): FirebaseToken {
        return FirebaseToken(newToken)
    }

}
