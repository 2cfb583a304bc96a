/*
 * Turns the outcome of a Retrofit delete-training call into a `Result` handed to `callback`. A 2xx
 * response succeeds. A 401 response, or a non-5xx error whose JSON "message" starts with the
 * unauthorized message, asks the authentication data source for a new token and repeats the delete
 * through `repository.deleteTraining` with the same `trainingId` and `callRef`. Other HTTP errors
 * become `NetworkServiceError` variants built from the parsed error body. Transport exceptions
 * arriving in `onFailure` become connection or generic failures.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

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
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * `callRef` is not read here; it is only forwarded to the retry, so the repeated request uses the
 * same holder as the first one.
 */
internal class DeleteTrainingCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // The status is read from the raw OkHttp response, so the checks below use the exact HTTP
        // code.
        val code = response.raw().code
        // The endpoint returns no content, so any 2xx counts as success.
        if (code in 200..299) {
            callback(Result.success(Unit))
            return
        }
        if (code == 401) {
            // `refreshToken` is called with true, and its result decides between repeating the
            // delete with the new token and passing the refresh error straight to `callback`.
            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                it.fold(
                    onSuccess = { newToken ->
                        repository.deleteTraining(token = newToken,
                            trainingId = trainingId,
                            callback = { result ->
                                result.onFailure {
                                    // When the repeated delete fails with `InvalidResponse`
                                    // carrying 401 or any 5xx code, the caller gets
                                    // `AuthenticationError.Unauthorized` instead. For example, a
                                    // retry failing with 401 is reported as Unauthorized, while a
                                    // retry failing with 404 is passed through unchanged.
                                    if (it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599)) {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                    } else {
                                        callback(result)
                                    }
                                }.onSuccess { callback(Result.success(it)) }
                            },
                            callRef = callRef)
                    },
                    onFailure = {
                        callback(Result.failure(it))
                    }
                )
            }
            return
        } else if (code == 408) {
            // A 408 has no exception behind it, so the `Timeout` cause is null, unlike the
            // `SocketTimeoutException` case in `onFailure`.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            return
        } else {
            // The body is read once into a string, and that string is reused for both parsing and
            // the error values.
            val errorBody = response.errorBody()?.string()
            // Parsing and message extraction fail together: both values are dropped on any error.
            val parsed = kotlin.runCatching {
                // A null or malformed body makes parsing throw, which Crashlytics records before
                // both values fall back to null.
                val element = JsonParser.parseString(errorBody)
                // If the body is valid JSON but not an object, e.g. "[1]", `asJsonObject` throws
                // and the parsed JSON is lost too. A missing "message" key only leaves the message
                // null.
                element to element?.asJsonObject?.get("message")?.asString
            }.onFailure {
                Firebase.crashlytics.recordException(it)
            }.getOrNull()
            val json = parsed?.first
            val extractedMessage = parsed?.second

            // The 5xx check comes before the message check, so a server error never triggers a
            // token refresh, whatever its message says.
            if (code in 500..599) {
                callback(
                    Result.failure(
                        NetworkServiceError.ServerError(
                            errorBody, extractedMessage
                        )
                    )
                )
                return
            } else if (extractedMessage != null) {
                // Both sides are uppercased with `Locale.ROOT`, so the prefix match ignores case
                // and does not depend on the device locale.
                val finalMessage = extractedMessage.uppercase(Locale.ROOT)
                if (finalMessage.startsWith(
                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                            Locale.ROOT
                        )
                    )
                ) {
                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) {
                        it.fold(
                            onSuccess = { newToken ->
                                repository.deleteTraining(token = newToken,
                                    trainingId = trainingId,
                                    callback = { result ->
                                        result.onFailure {
                                            if (it is NetworkServiceError.InvalidResponse && (it.httpCode == 401 || it.httpCode in 500..599)) {
                                                callback(
                                                    Result.failure(
                                                        AuthenticationError.Unauthorized
                                                    )
                                                )
                                            } else {
                                                callback(result)
                                            }
                                        }.onSuccess { callback(Result.success(it)) }
                                    },
                                    callRef = callRef)
                            },
                            onFailure = {
                                callback(Result.failure(it))
                            }
                        )
                    }
                    return
                } else {
                    // Any other message yields `InvalidResponse` carrying the code, the raw body,
                    // the parsed JSON and the message.
                    callback(
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                code,
                                errorBody,
                                json,
                                extractedMessage
                            )
                        )
                    )
                    return
                }
            } else {
                // With no usable message, the parsed JSON is still passed along when parsing
                // succeeded.
                callback(
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            code,
                            errorBody,
                            json,
                            null
                        )
                    )
                )
                return
            }
        }
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Exceptions are matched by type, most specific first: a failed DNS lookup, then a socket
        // timeout.
        when (t) {
            is UnknownHostException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                return
            }

            is SocketTimeoutException -> {
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                return
            }

            else -> {
                // Any other throwable, including IO errors and cancellation, is wrapped unchanged
                // in `Failure`.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                return
            }
        }
    }
}
