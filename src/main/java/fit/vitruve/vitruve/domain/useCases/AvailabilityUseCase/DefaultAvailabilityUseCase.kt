/*
 * Turns the repository's callback-based availability check into a suspend call that waits until
 * the callback delivers its Boolean.
 */
package fit.vitruve.vitruve.domain.useCases.AvailabilityUseCase

import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DefaultAvailabilityUseCase(private val availabilityRepository: AvailabilityRepository): AvailabilityUseCase {
    /**
     * The callback must run exactly once: a second resume throws IllegalStateException, and no
     * call leaves the caller suspended.
     */
    override suspend fun execute(): Boolean = suspendCoroutine { continuation ->
        availabilityRepository.isAvailable { continuation.resume(it)}
    }
}
