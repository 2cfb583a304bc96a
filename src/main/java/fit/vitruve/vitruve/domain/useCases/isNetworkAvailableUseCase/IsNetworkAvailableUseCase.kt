/*
 * Declares a synchronous, argument-free Boolean check that gates the remote config fetch.
 */
package fit.vitruve.vitruve.domain.useCases.isNetworkAvailableUseCase

interface IsNetworkAvailableUseCase {

    fun execute(): Boolean
}
