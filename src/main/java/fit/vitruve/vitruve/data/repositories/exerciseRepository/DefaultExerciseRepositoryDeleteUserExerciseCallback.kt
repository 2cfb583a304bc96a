/*
 * Turns the outcome of a Retrofit call to delete a user exercise into a Result<Unit> handed to one
 * callback, mapping HTTP statuses, error bodies and transport exceptions onto the app's error
 * types. onResponse and onFailure only classify; both end in handleResult, which either delivers
 * the result or retries. A retry forces a token refresh through the injected
 * FirebaseAuthenticationDataSource, clones the call, stores the clone in the shared callRef and
 * enqueues it with a new instance of this callback marked as retried, so a request is retried at
 * most once.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callRef is shared with the new callback made on retry, so whoever holds it always sees the call
 * currently in flight.
 */
class DefaultExerciseRepositoryDeleteUserExerciseCallback(private val callback: (Result<Unit>) -> Unit, private val callRef: Ref.ObjectRef<Call<Unit>>, private val repository: DefaultExerciseRepository, private val token: String, private val exerciseId: String, private val hardDelete: Boolean): Callback<Unit> {
    /**
     * Set only on the instance created for a retry; once true, every failure goes straight to the
     * callback.
     */
    private var retried = false

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status is read from the raw OkHttp response, so the branches below see the real code
        // even when the body is absent.
        val code = response.raw().code
        val bodyValue = if (response.isSuccessful) response.body() else null
        when {
            // Unit is Unit is always true, so any 2xx status counts as success whatever the body
            // holds; a 204 with no body still succeeds.
            Unit is Unit && code in 200..299 -> {
                return handleResult(Result.success(Unit))
            }

            bodyValue != null && code in 200..299 -> {
                return handleResult(Result.success(bodyValue))
            }

            else -> {
                when(code) {
                    401 -> {
                        val error = AuthenticationError.Unauthorized
                        return handleResult(Result.failure(error))
                    }

                    // A 408 is reported like a client timeout, but with no cause exception
                    // attached.
                    408 -> {
                        val error: Throwable =
                            NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                        return handleResult(Result.failure(error))
                    }

                    else -> {
                        // The error body is read once as a string and kept, so the raw text can
                        // travel inside the error even when it is not JSON.
                        val errorBody = response.errorBody()?.string()
                        // A JSON object without a string "message" yields a null message; a
                        // non-object body makes asJsonObject throw, which is recorded to
                        // Crashlytics and gives null for both values.
                        val (errorBodyJson, errorBodyMessage) = try {
                            val json = JsonParser.parseString(errorBody)
                            json to json?.asJsonObject?.get("message")?.asString
                        } catch (exception: Throwable) {
                            Firebase.crashlytics.recordException(exception)
                            null to null
                        }

                        // Server errors are classified before the message checks, so a 5xx is
                        // never treated as Unauthorized even if its message says so.
                        if (code in 500..599) {
                            val error: Throwable = NetworkServiceError.ServerError(errorBody, errorBodyMessage)
                            return handleResult(Result.failure(error))
                        }

                        when {
                            errorBodyMessage == null -> {
                                val error: Throwable = NetworkServiceError.InvalidResponse(code, errorBody, errorBodyJson, null)
                                return handleResult(Result.failure(error))
                            }

                            // The prefix match ignores case, so a 403 whose message begins with
                            // the UNAUTHORIZED raw value in any casing becomes
                            // AuthenticationError.Unauthorized.
                            errorBodyMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                val error: Throwable = AuthenticationError.Unauthorized
                                return handleResult(Result.failure(error))
                            }

                            else -> {
                                val error: Throwable = NetworkServiceError.InvalidResponse(code, errorBody, errorBodyJson, errorBodyMessage)
                                return handleResult(Result.failure(error))
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Only transport failures arrive here; the exception type picks the error, and unknown types
     * are wrapped whole in NetworkServiceError.Failure.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                val error: Throwable = NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                handleResult(Result.failure(error))
            }

            is SocketTimeoutException -> {
                val error: Throwable = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                handleResult(Result.failure(error))
            }

            else -> {
                val error: Throwable = NetworkServiceError.Failure(t)
                handleResult(Result.failure(error))
            }
        }
    }

    // Passes the result on; unauthorized and server errors refresh the token and retry the call first
    private fun handleResult(result: Result<Unit>) {
        // A success is delivered and then the method returns at the next line, because
        // exceptionOrNull is null.
        result.onSuccess { callback(Result.success(it)) }
        val error = result.exceptionOrNull() ?: return
        if (retried) return callback(Result.failure(error))
        when (error) {
            // Retry applies only to Unauthorized, or to InvalidResponse with status 401 or 5xx;
            // every other error, ServerError included, goes to the else branch and is delivered
            // unchanged.
            AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> if (error is AuthenticationError.Unauthorized || ((error is NetworkServiceError.InvalidResponse) && error.httpCode == 401) || ((error is NetworkServiceError.InvalidResponse) && error.httpCode in 500..599)) {
                val authDataSource = getInjected<FirebaseAuthenticationDataSource>()
                // The refresh is forced, and the retry clones the call because a Retrofit Call
                // cannot be enqueued twice; if the refresh fails, its error goes to the callback
                // instead of the original one.
                authDataSource.refreshToken(true) { refreshToken ->
                    refreshToken.fold(
                        onFailure = { refreshError -> callback(Result.failure(refreshError)) },
                        onSuccess = { newToken ->
                            callRef.element = callRef.element.clone()
                            callRef.element?.enqueue(DefaultExerciseRepositoryDeleteUserExerciseCallback(callback, callRef, repository, newToken, exerciseId, hardDelete).apply { retried = true })
                        }
                    )
                }
            } else {
                callback(Result.failure(error))
            }
            else -> callback(Result.failure(error))
        }
    }

}
