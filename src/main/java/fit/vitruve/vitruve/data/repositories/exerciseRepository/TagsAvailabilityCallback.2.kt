package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag

import retrofit2.Call

/**
 * Comprobación de disponibilidad del backend antes de enviar la llamada de tags
 *
 * Si el backend no está disponible se devuelve un error de backend inalcanzable; en caso contrario
 * la llamada se encola y su respuesta se procesa con [TagsResponseCallback].
 */
internal class TagsAvailabilityCallback(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val call: Call<ExerciseTag>
) : (Boolean) -> Unit {
    /**
     * The call is enqueued only when the backend reported itself available. Otherwise the request
     * is never sent and only the failure is delivered.
     */
    override fun invoke(isAvailable: Boolean) {
        when {
            isAvailable.not() -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            }

            else -> {
                call.enqueue(
                    TagsResponseCallback(
                        callback
                    )
                )
            }
        }
    }
}
