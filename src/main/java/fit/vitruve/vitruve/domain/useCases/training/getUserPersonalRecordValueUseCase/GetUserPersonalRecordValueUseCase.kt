/*
 * Declares the suspend contract for fetching one personal record value by exercise and record
 * field. @Throws lists the errors it may raise so that Java callers see them as checked.
 */
package fit.vitruve.vitruve.domain.useCases.training.getUserPersonalRecordValueUseCase

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RecordField

interface GetUserPersonalRecordValueUseCase {
    @Throws(NetworkServiceError::class, AuthenticationError::class, CreateTrainingError::class)
    suspend fun execute(token: String, exerciseId: String, recordField: RecordField): Double?
}
