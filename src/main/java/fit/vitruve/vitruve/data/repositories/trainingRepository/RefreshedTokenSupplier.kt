package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

/**
 * Creates a new Supplier of Firebase Token based on a new one
 * Suppliers are how we inject dependency, any class declaring the use of a Firebase Token
 * gets it from the registered supplier
 *
 * @param newToken refreshed token
 */

internal class RefreshedTokenSupplier : () -> FirebaseToken {
    /**
     * Fixed at construction, so every invocation yields a FirebaseToken holding the same string.
     */
    private val newToken: String
    constructor(newToken: String) {
        this.newToken = newToken
    }
    /**
     * Each call builds a new FirebaseToken wrapping the stored string.
     */
    override fun invoke() = FirebaseToken(newToken)
}
