/*
 * Continues an exercise-templates request once server availability is known. When the backend is
 * reachable, it enqueues the prepared Retrofit call with a callback built from the same callback,
 * call holder, repository and token. When it is not, it builds a BackendServerUnreachable
 * connection failure and passes it through the failure handling. That handling either reports the
 * error to the callback or, for authorization-type errors, asks the injected authentication source
 * to refresh the token. The instance is itself the (Boolean) -> Unit handler given to an
 * availability check, so invoke runs once per check result.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call

class AvailabilityEnqueue(private val enqueueCall: Call<List<ExerciseTemplateDto>>, private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit, private val callRef: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>>, private val repository: DefaultExerciseRepository, private val token: String) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            val result = Result.failure<List<ExerciseTemplateDto>>(error)

            result.onSuccess { callback(result) }

            result.onFailure {
                // Unauthorized, 401 and 5xx responses retry after refreshing the token
                when (it) {
                    is AuthenticationError.Unauthorized -> {}
                    is NetworkServiceError.InvalidResponse ->
                        if (it.httpCode == 401 || it.httpCode in 500..599) {}
                        else {
                            callback(Result.failure(it))
                            return
                        }
                    else -> {
                        callback(Result.failure(it))
                        return
                    }
                }
                // Only the cases that leave the when without returning get here; the refresh
                // handler receives the error, the shared call holder, the repository and the old
                // token.
                getInjected(FirebaseAuthenticationDataSource::class)
                        .refreshToken(true, ExercisesTemplatesTokenRefreshHandler(callback, callRef, it, repository, token))

            }
            return
        }

        val enqueueCallback = DefaultExerciseRepositoryExercisesTemplatesCallback(
                callback,
                callRef,
                repository,
                token
        )

        // Enqueue is asynchronous, so the outcome reaches the caller later through the callback
        // object, not through invoke.
        enqueueCall.enqueue(enqueueCallback)
    }
}
