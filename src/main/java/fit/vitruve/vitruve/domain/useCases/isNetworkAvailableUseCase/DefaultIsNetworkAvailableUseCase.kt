/*
 * Answers whether the network is available by delegating directly to the injected NetworkUtils
 * check.
 */
package fit.vitruve.vitruve.domain.useCases.isNetworkAvailableUseCase

import fit.vitruve.vitruve.data.utils.NetworkUtils

class DefaultIsNetworkAvailableUseCase(
    private val networkUtils: NetworkUtils
): IsNetworkAvailableUseCase {

    override fun execute(): Boolean {
        return networkUtils.isNetworkAvailable()
    }
}
