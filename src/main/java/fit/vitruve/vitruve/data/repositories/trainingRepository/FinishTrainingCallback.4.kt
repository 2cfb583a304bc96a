/*
 * Handles the Retrofit outcome of a request that finishes a training, turning each HTTP status or
 * transport failure into a Result for the caller's callback. A 2xx response reports success at
 * once. Every error is first mapped to an AuthenticationError or a NetworkServiceError and then
 * passed to deliver. If shouldRetry accepts the error, deliver forces a token refresh through the
 * injected FirebaseAuthenticationDataSource and calls DefaultTrainingRepository.finishTraining
 * again with the same trainingId and callback; otherwise it fails the callback. Either way, the
 * caller's callback receives the final Result.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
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
 * The callback receives the final Result and is passed unchanged to any retried finishTraining
 * call. The token is the fallback used when the refresh yields no new token, and the trainingId is
 * resent as it is.
 */
class FinishTrainingCallback(
    val callback: (Result<Unit>) -> Unit,
    val callRef: Ref.ObjectRef<Call<Unit>?>,
    val repository: DefaultTrainingRepository,
    val token: String,
    val trainingId: String
) : Callback<Unit> {
    // Unauthorized errors, and invalid responses with 401 or 5xx codes, refresh the token and retry
    private fun shouldRetry(
        exception: Throwable
    ) = exception is AuthenticationError.Unauthorized
            || (exception is NetworkServiceError.InvalidResponse
            && (exception.httpCode == 401 || exception.httpCode in 500..599))

    /**
     * Chooses between the two outcomes for an error: the retry lambda runs only when shouldRetry
     * accepts the error; otherwise it is dropped and the callback gets the failure directly. Every
     * error branch below builds its retry the same way, so which errors are retried is decided
     * here and in shouldRetry, not in the branches.
     */
    private fun deliver(
        exception: Throwable,
        retry: () -> Unit
    ) {
        if (shouldRetry(exception)) retry()
        else callback(Result.failure(exception))
    }

    override fun onResponse(
        call: Call<Unit>,
        response: Response<Unit>
    ) {
        // The status from the raw OkHttp response drives every branch below. The body is read only
        // for successful responses, and errorBody is read otherwise.
        val statusCode = response.raw().code
        val data = if (response.isSuccessful) response.body() else null

        when {
            // Both sides of the class comparison are the same, so this condition reduces to the
            // status check. Any 2xx response, including a 204 with no body, reports success
            // without looking at data.
            Unit::class == Unit::class && statusCode in 200..299 -> {
                callback(Result.success(Unit))
            }
            data != null && statusCode in 200..299 -> {
                callback(Result.success(data))
            }
            else -> {
                when (statusCode) {
                    // A 401 maps to Unauthorized, which shouldRetry accepts, so the request is
                    // sent again after a forced refresh. it.getOrDefault(token) reuses the old
                    // token if the refresh Result is a failure.
                    401 -> {
                        val error = AuthenticationError.Unauthorized
                        deliver(error) {
                            FirebaseAuthenticationDataSource.getInjected().refreshToken(true) {
                                repository.finishTraining(
                                    it.getOrDefault(token),
                                    trainingId,
                                    callback
                                )
                            }
                        }
                    }
                    // A 408 is treated as a timeout with no cause. Whether it is retried depends
                    // on shouldRetry, which names only Unauthorized and InvalidResponse.
                    408 -> {
                        val error = NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)
                        )
                        deliver(error) {
                            FirebaseAuthenticationDataSource.getInjected().refreshToken(true) {
                                repository.finishTraining(
                                    it.getOrDefault(token),
                                    trainingId,
                                    callback
                                )
                            }
                        }
                    }
                    else -> {
                        // Any other non-2xx status parses the error body as JSON to pull out a
                        // top-level message string.
                        val body = response.errorBody()?.string()
                        var json: JsonElement? = null
                        var message: String? = null
                        try {
                            json = JsonParser.parseString(body)
                            message = json?.asJsonObject
                                ?.get("message")
                                ?.asString
                        } catch (e: Throwable) {
                            // Any throw here, such as for a body that is not JSON or not a JSON
                            // object, is reported to Crashlytics. Both values are then reset, so
                            // the branches below see no parsed body and no message.
                            Firebase.crashlytics.recordException(e)
                            json = null
                            message = null
                        }

                        when {
                            // This is checked before the message cases, so every 5xx becomes a
                            // ServerError that carries the raw body and any message, even when the
                            // body is not JSON.
                            statusCode in 500..599 -> {
                                val error = NetworkServiceError.ServerError(
                                    body,
                                    message
                                )
                                deliver(error) {
                                    FirebaseAuthenticationDataSource.getInjected()
                                        .refreshToken(true) {
                                            repository.finishTraining(
                                                it.getOrDefault(token),
                                                trainingId,
                                                callback
                                            )
                                        }
                                }
                            }
                            // Placing this before the prefix test lets the compiler treat message
                            // as non-null below. A response with no readable message becomes an
                            // InvalidResponse with the parsed json, which may be null.
                            message == null -> {
                                val error = NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    body,
                                    json,
                                    null
                                )
                                deliver(error) {
                                    FirebaseAuthenticationDataSource.getInjected()
                                        .refreshToken(true) {
                                            repository.finishTraining(
                                                it.getOrDefault(token),
                                                trainingId,
                                                callback
                                            )
                                        }
                                }
                            }
                            // The prefixes are compared ignoring case, so a message that begins
                            // with the UNAUTHORIZED raw value in any letter case is treated like a
                            // 401, even when the status is, for example, 403.
                            message.uppercase().startsWith(
                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                            ) -> {
                                val error = AuthenticationError.Unauthorized
                                deliver(error) {
                                    FirebaseAuthenticationDataSource.getInjected()
                                        .refreshToken(true) {
                                            repository.finishTraining(
                                                it.getOrDefault(token),
                                                trainingId,
                                                callback
                                            )
                                        }
                                }
                            }
                            else -> {
                                // Any remaining status keeps the server's message alongside the
                                // status, body and json, so the caller can show or log it.
                                val error = NetworkServiceError.InvalidResponse(
                                    statusCode,
                                    body,
                                    json,
                                    message
                                )
                                deliver(error) {
                                    FirebaseAuthenticationDataSource.getInjected()
                                        .refreshToken(true) {
                                            repository.finishTraining(
                                                it.getOrDefault(token),
                                                trainingId,
                                                callback
                                            )
                                        }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Transport failures that have no HTTP response are sorted by exception type. An unresolved
     * host and a socket timeout become distinct ConnectionError causes that keep the original
     * exception.
     */
    override fun onFailure(
        call: Call<Unit>,
        t: Throwable
    ) {
        when (t) {
            is UnknownHostException -> {
                val error = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )
                deliver(error) {
                    FirebaseAuthenticationDataSource.getInjected().refreshToken(true) {
                        repository.finishTraining(
                            it.getOrDefault(token),
                            trainingId,
                            callback
                        )
                    }
                }
            }
            is SocketTimeoutException -> {
                val error = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
                deliver(error) {
                    FirebaseAuthenticationDataSource.getInjected().refreshToken(true) {
                        repository.finishTraining(
                            it.getOrDefault(token),
                            trainingId,
                            callback
                        )
                    }
                }
            }
            else -> {
                // Any other throwable is wrapped as a Failure unchanged, so the caller still sees
                // the original cause.
                val error = NetworkServiceError.Failure(t)
                deliver(error) {
                    FirebaseAuthenticationDataSource.getInjected().refreshToken(true) {
                        repository.finishTraining(
                            it.getOrDefault(token),
                            trainingId,
                            callback
                        )
                    }
                }
            }
        }
    }
}
