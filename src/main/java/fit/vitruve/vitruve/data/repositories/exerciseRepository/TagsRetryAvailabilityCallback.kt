package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag

import retrofit2.Call

/**
 * Comprobación de disponibilidad del backend para la llamada de tags reenviada tras la renovación de token
 *
 * Si el backend no está disponible se devuelve un error de backend inalcanzable; en caso contrario
 * la llamada se encola y su respuesta se procesa con [TagsRetryResponseCallback].
 */
internal class TagsRetryAvailabilityCallback(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val call: Call<ExerciseTag>
) : (Boolean) -> Unit {
    /**
     * This is the same gate as on the first attempt, but responses go to
     * TagsRetryResponseCallback, which does not refresh the token again.
     */
    override fun invoke(isAvailable: Boolean) {
        when {
            isAvailable.not() -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            }

            else -> {
                call.enqueue(
                    TagsRetryResponseCallback(
                        callback
                    )
                )
            }
        }
    }
}
