package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import kotlin.jvm.internal.Ref

import retrofit2.Call

/**
 * Manejador del resultado de la renovación de token para tags
 *
 * **Si la renovación tiene éxito:**
 * 1. Registra el nuevo token como singleton de [FirebaseToken]
 * 2. Crea una nueva llamada autenticada al endpoint de tags
 * 3. Comprueba la red y la disponibilidad del servidor antes de enviarla
 * 4. Guarda la nueva llamada en la referencia compartida
 *
 * Cualquier excepción durante este proceso se devuelve como fallo y se registra en Crashlytics.
 *
 * **Si la renovación falla:** se devuelve el error original.
 */
internal class TagsTokenCallback(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseTag>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit {
    /**
     * A success and a failure result are handled by two separate checks. Exactly one of them runs
     * for any Result.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // This cannot throw because isSuccess was checked above.
            val newToken = result.getOrThrow()
            try {
                // The new token is registered before the call is built, so later FirebaseToken
                // lookups return it.
                registerSingleton(FirebaseToken::class, TagsNewTokenProvider(newToken))
                val call = repository.exerciseServiceDataSource.tags(BearerToken(newToken).toString())
                // With no network, the call is created but never enqueued.
                if (NetworkUtils().isNetworkAvailable().not()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected(AvailabilityRepository::class).isAvailable(
                        TagsAvailabilityCallback(
                            callback,
                            call
                        )
                    )
                }
                // Stored whether or not the call was sent, so callRef always points to the call
                // made after this refresh.
                callRef.element = call
            } catch (t: Throwable) {
                // Any exception in the steps above is delivered as a Failure instead of escaping
                // to the token refresher.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // When the refresh fails, the caller gets the error that triggered it, not the refresh
        // failure.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
