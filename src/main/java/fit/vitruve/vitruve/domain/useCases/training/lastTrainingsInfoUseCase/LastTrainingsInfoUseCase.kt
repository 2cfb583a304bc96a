/*
 * Declares the suspend contract for loading recent repetition velocity data for a user, exercise
 * and weight, plus cancelTask to stop a pending request. @Throws lists the errors for Java
 * callers.
 */
package fit.vitruve.vitruve.domain.useCases.training.lastTrainingsInfoUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.training.LastThreeMPVRepsData
import java.math.BigDecimal

interface LastTrainingsInfoUseCase {
    @Throws(NetworkServiceError::class, AuthenticationError::class)
    suspend fun execute(token: String,
                        userId: String,
                        exerciseUniqueName: String,
                        liftWeight: BigDecimal): List<LastThreeMPVRepsData>
    fun cancelTask()
}
