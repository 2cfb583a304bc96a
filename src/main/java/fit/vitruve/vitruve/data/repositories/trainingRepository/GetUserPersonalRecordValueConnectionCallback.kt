/*
 * Runs after a connectivity check, before fetching a user's personal record value for one exercise
 * and record field. When online, it enqueues the prepared Retrofit call with a
 * UserPersonalRecordValueCallback. That callback carries the caller's callback, the shared call
 * reference, the repository, the token, the exercise id and the record field, so responses and
 * later retries reach the caller. When offline, the call is never sent, and the caller receives a
 * BackendServerUnreachable connection error through the failure handling below.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RecordField
import fit.vitruve.vitruve.data.models.training.UserPersonalRecordValue
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import kotlin.jvm.internal.Ref
import retrofit2.Call

class GetUserPersonalRecordValueConnectionCallback(
    private val call: Call<UserPersonalRecordValue>,
    private val callback: (result: Result<Any?>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<UserPersonalRecordValue>>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseId: String,
    private val recordField: RecordField,
) : (Boolean) -> Unit{

    override fun invoke(isOnline: Boolean) {
        if (!isOnline) {
            val exception = NetworkServiceError.ConnectionError(
                ConnectionFailure.BackendServerUnreachable
            )
            // This result is always a failure, so only the onFailure block runs. Its
            // ConnectionError matches neither listed type and reaches the else branch, which hands
            // the caller Result.failure of that error.
            val result = Result.failure<Any?>(exception)
            result.onSuccess { callback(Result.success(it)) }
            result.onFailure {
                when (it) {
                    // Unauthorized, 401 and 5xx responses refresh the token before retrying
                    is AuthenticationError.Unauthorized,
                    is NetworkServiceError.InvalidResponse -> {
                        if (it is NetworkServiceError.InvalidResponse) if (it.httpCode != 401 && it.httpCode !in 500..599) {
                            callback(Result.failure(it))
                            return@onFailure
                        }

                        getInjected(FirebaseAuthenticationDataSource::class).also { dataSource ->
                            dataSource.refreshToken(
                                force = true,
                                callback = InlinePersonalRecordTokenRefreshHandler(
                                    callback = callback,
                                    call = callRef,
                                    error = it,
                                    repository = repository,
                                    token = token,
                                    exerciseId = exerciseId,
                                    recordField = recordField,
                                )
                            )
                        }
                    }
                    else -> callback(Result.failure(it))
                }
            }
            return
        }
        // This local shadows the constructor's callback. The caller's function travels inside it,
        // so the response handler decides when and how the caller is notified.
        val callback = UserPersonalRecordValueCallback(
            callback = callback,
            callRef = callRef,
            repository = repository,
            token = token,
            exerciseId = exerciseId,
            recordField = recordField,
        )
        // Responses are handled by UserPersonalRecordValueCallback, which gets the caller's
        // callback together with the retry inputs.
        call.enqueue(callback)
    }
}
