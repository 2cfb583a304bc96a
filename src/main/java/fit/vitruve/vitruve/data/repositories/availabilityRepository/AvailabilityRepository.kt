/*
 * Declares an availability check whose answer arrives through a Boolean callback.
 */
package fit.vitruve.vitruve.data.repositories.availabilityRepository

interface AvailabilityRepository {

    fun isAvailable(callback: (isAvailable: Boolean) -> Unit)
}
