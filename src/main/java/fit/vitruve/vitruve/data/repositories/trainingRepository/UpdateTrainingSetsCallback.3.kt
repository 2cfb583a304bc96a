/*
 * Sends the outcome of a training-sets update request to the caller's lambda as a Result<Unit>. A
 * 2xx status reports success. A 401, or an error body whose "message" starts with the unauthorized
 * error text, forces one token refresh. The same request is then sent again, with this same
 * instance as its callback. Other statuses and transport failures map to typed NetworkServiceError
 * values. The retried flag is shared by the first and the repeated call, so a second auth failure
 * reports the error instead of refreshing again.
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
import fit.vitruve.vitruve.data.models.training.UpdateTrainingSetsDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callRef receives each new Call made on retry, so its holder always sees the request currently in
 * flight.
 */
private class UpdateTrainingSetsCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>?>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val trainingId: String,
    private val updatedTrainingSetsData: UpdateTrainingSetsDto,
) : Callback<Unit> {
    /**
     * Set on the first refresh attempt and never reset, so each instance refreshes at most once.
     */
    private var retried = false

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // Reads the status from the raw response, so any 2xx counts as success whatever the body
        // holds.
        when (val httpCode = response.raw().code) {
            in 200..299 -> callback(Result.success(Unit))
            401 -> refreshTokenAndRetry(AuthenticationError.Unauthorized)

            // No exception object exists for a server-reported timeout, so Timeout carries null.
            408 -> callback(
                Result.failure(NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(exception = null)
                ))
            )

            else -> {
                // Null when the response has no error body, which makes the parse below fail.
                val jsonError = response.errorBody()?.string()

                // Handle customized JSON Error response
                var message: String? = null
                var customError: JsonElement? = null
                // Any failure is recorded in Crashlytics and clears both values. This covers a
                // null body, non-object JSON or a non-string message. An HTML error page thus ends
                // as InvalidResponse with customError null.
                try {
                    customError = JsonParser.parseString(jsonError)
                    // A missing "message" key yields null here without throwing.
                    message = customError.asJsonObject["message"]?.asString
                } catch (exception: Throwable) {
                    Firebase.crashlytics.recordException(exception)
                    customError = null
                    message = null
                }

                // 5xx statuses become ServerError before the unauthorized message check, so they
                // never trigger a refresh.
                when(httpCode) {
                    in 500..599 -> callback(
                        Result.failure(NetworkServiceError.ServerError(
                            jsonError, message,
                        ))
                    )
                    else -> {
                        if (message == null) {
                            callback(
                                Result.failure(NetworkServiceError.InvalidResponse(
                                    httpCode = httpCode,
                                    jsonError = jsonError,
                                    customError = customError,
                                    nestedError = null,
                                ))
                            )
                        } else {
                            when {
                                // This is a case-insensitive prefix match. A 403 whose message
                                // begins with the unauthorized text is therefore retried like a
                                // 401.
                                message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                    refreshTokenAndRetry(AuthenticationError.Unauthorized)
                                }

                                else -> {
                                    // Handle detail JSON Error response
                                    callback(
                                        Result.failure(NetworkServiceError.InvalidResponse(
                                            httpCode = httpCode,
                                            jsonError = jsonError,
                                            customError = customError,
                                            nestedError = message,
                                        ))
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Forces a token refresh and repeats the request; reports the original error if the refresh fails
    private fun refreshTokenAndRetry(error: Throwable) {
        // On a second auth failure, the error of that later response is reported.
        if (retried) return callback(Result.failure(error))
        retried = true
        // Passes true to force a refresh rather than reuse a cached token.
        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true) { authenticationResult: Result<String> ->
            authenticationResult.fold(
                onSuccess = { newToken ->
                    callRef.element = repository.apiService.updateTrainingSets(
                        authorization = "Bearer $newToken",
                        trainingId = trainingId,
                        updatedTrainingSetsData = updatedTrainingSetsData,
                    ).apply {
                        // Passing this instance keeps retried set to true, so the repeated
                        // response goes through onResponse with no further refresh.
                        enqueue(this@UpdateTrainingSetsCallback)
                    }
                },
                onFailure = {
                    callback(Result.failure(error))
                },
            )
        }
    }

    /**
     * Transport failures are mapped directly and never retried.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        when (t) {
            is java.net.UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(
                exception = t
            ))))

            is java.net.SocketTimeoutException -> callback(
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(
                    exception = t
                )))
            )

            else -> {
                // Other throwables are wrapped unchanged in Failure.
                callback(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }
}
