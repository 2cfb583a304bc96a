/*
 * Decides what happens to a pending exercise-update call once the backend availability check
 * answers. When the server is reachable, it enqueues the prepared Retrofit call with
 * DefaultExerciseRepositoryUpdateExerciseCallback, passing on the callback, the shared callRef
 * holder and the data needed to rebuild the request. When it is not reachable, it builds a
 * BackendServerUnreachable failure and sorts that failure's exception the way a response error is
 * sorted. Some errors start a forced Firebase token refresh through UpdateExerciseTokenHandler,
 * and the rest go straight to the callback.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call

/**
 * Implements (Boolean) -> Unit, so an instance can be passed directly as an availability callback.
 * The token, exerciseId and updatedFields values are only passed on to the handlers, so that the
 * request can be rebuilt.
 */
class UpdateExerciseServerCheck(
    private val call: Call<ExerciseDto>,
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any?>
): (Boolean) -> Unit {
    override fun invoke(isServerAvailable: Boolean) {
        if(isServerAvailable){
            val callbackCall = DefaultExerciseRepositoryUpdateExerciseCallback(callback, callRef, repository, token, exerciseId, updatedFields)
            call.enqueue(callbackCall)
        } else {
            val error = NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
            val result = Result.failure<ExerciseDto>(error)
            if (result.isSuccess) {
                callback.invoke(result)
            }
            val throwable = result.exceptionOrNull()
            if (throwable != null) {
                // Unauthorized and server-side failures refresh the token and retry
                if (throwable !is AuthenticationError.Unauthorized) {
                    if (throwable is NetworkServiceError.InvalidResponse) {
                        // A 401, or any code from 500 to 599 such as 503, leads to a token
                        // refresh. Other codes, such as 404, are passed to the callback unchanged.
                        if (throwable.httpCode == 401 || throwable.httpCode in 500..599) {
                            val firebaseAuthenticationDataSource =
                                getInjected<FirebaseAuthenticationDataSource>()

                            firebaseAuthenticationDataSource.refreshToken(
                                true,
                                UpdateExerciseTokenHandler(callback, callRef, throwable, repository, token, exerciseId, updatedFields)
                            )
                        } else {
                            callback.invoke(Result.failure(throwable))
                        }
                    } else {
                        callback.invoke(Result.failure(throwable))
                    }
                } else {
                    val firebaseAuthenticationDataSource =
                        getInjected<FirebaseAuthenticationDataSource>()

                    firebaseAuthenticationDataSource.refreshToken(
                        true,
                        UpdateExerciseTokenHandler(callback, callRef, throwable, repository, token, exerciseId, updatedFields)
                    )
                }
            }
        }
    }
}
