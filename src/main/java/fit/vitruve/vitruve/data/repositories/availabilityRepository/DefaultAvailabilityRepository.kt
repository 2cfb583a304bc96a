/*
 * Implements the availability check by passing the callback unchanged to
 * AvailabilityServiceDataSource, with no caching or mapping of its own.
 */
package fit.vitruve.vitruve.data.repositories.availabilityRepository

import fit.vitruve.vitruve.data.dataSources.services.AvailabilityServiceDataSource

class DefaultAvailabilityRepository(private val availabilityServiceDataSource: AvailabilityServiceDataSource): AvailabilityRepository {

    override fun isAvailable(callback: (isAvailable: Boolean) -> Unit) {
        return availabilityServiceDataSource.isAvailable(callback)
    }
}
