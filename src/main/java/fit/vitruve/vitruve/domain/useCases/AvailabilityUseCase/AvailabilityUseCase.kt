/*
 * Declares a suspending availability check that returns a Boolean.
 */
package fit.vitruve.vitruve.domain.useCases.AvailabilityUseCase

interface AvailabilityUseCase {
    suspend fun execute(): Boolean
}
