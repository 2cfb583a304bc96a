/*
 * Turns Retrofit calls and responses into success values or typed errors. vitruveEnqueue first
 * checks local connectivity, then asks the injected AvailabilityRepository whether the backend
 * answers, and sends the request only after both pass. toCallback applies the same status rules to
 * a Response already in hand. In both, a 2xx succeeds, and a Unit type needs no body. A 401 or 408
 * maps straight to an error; otherwise the error body's JSON "message" field chooses between
 * server, authentication and invalid-response errors, with a caller hook for other messages.
 */
package fit.vitruve.vitruve.data.utils.extensions

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.ConnectionError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.Failure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.InvalidResponse
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.ServerError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

inline fun <reified T> Call<T>.vitruveEnqueue(
    noinline callback: (Result<T>) -> Unit,
    noinline otherFailureCallback: (errorMessage: String) -> Throwable?
) {
    // Fails fast without building the repository or sending anything; here the callback runs on
    // the caller's thread.
    if (!NetworkUtils().isNetworkAvailable()) {
        callback(Result.failure(ConnectionError(ConnectionFailure.NetworkUnavailable)))
        return
    }

    val availabilityRepository: AvailabilityRepository = getInjected()

    // The request is enqueued only inside this callback, so an unreachable backend means the call
    // is never sent.
    availabilityRepository.isAvailable { isAvailable ->
        if (!isAvailable) {
            callback(Result.failure(ConnectionError(ConnectionFailure.BackendServerUnreachable)))
            return@isAvailable
        }

        enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val statusCode = response.raw().code

                // A 2xx with a null body and a non-Unit T falls into the error branch; for example
                // a 204 for T = String ends as InvalidResponse(204, null, null, null).
                val responseBody: T? = if (response.isSuccessful) response.body() else null

                // The cast is sound because reified T was just checked to be Unit.
                if (T::class == Unit::class && statusCode in 200..299) {
                    callback(Result.success(Unit as T))

                } else if (responseBody != null && statusCode in 200..299) {
                    callback(Result.success(responseBody))

                } else {
                    // These statuses are decided before the error body is read, so their bodies
                    // are never consumed.
                    if (statusCode == 401) {
                        callback(Result.failure(AuthenticationError.Unauthorized))
                        return
                    }

                    if (statusCode == 408) {
                        callback(Result.failure(ConnectionError(ConnectionFailure.Timeout(null))))
                        return
                    }

                    val errorBody = response.errorBody()?.string()

                    // Non-JSON text, a JSON value that is not an object, or a non-string message
                    // throws and is recorded, leaving both null; an object without "message" keeps
                    // the element with a null message.
                    val (jsonElement, errorMessage) = try {
                        val element = JsonParser.parseString(errorBody)
                        element to element?.asJsonObject?.get("message")?.asString
                    } catch (throwable: Throwable) {
                        Firebase.crashlytics.recordException(throwable)
                        null to null
                    }

                    // A 5xx wins even when a message exists. A message that starts with the
                    // UNAUTHORIZED raw value, ignoring case, becomes Unauthorized even on a 400.
                    val error: Throwable = if (statusCode in 500..599) {
                        ServerError(errorBody, errorMessage)

                    } else if (errorMessage == null) {
                        InvalidResponse(statusCode, errorBody, jsonElement, null)

                    } else if (errorMessage.uppercase().startsWith(
                            ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                        )
                    ) {
                        AuthenticationError.Unauthorized

                    } else {
                        // The hook gets the upper-cased message; returning null falls back to
                        // InvalidResponse carrying the message in its original case.
                        otherFailureCallback.invoke(errorMessage.uppercase())
                            ?: InvalidResponse(statusCode, errorBody, jsonElement, errorMessage)
                    }

                    callback(Result.failure(error))
                }
            }

            // Transport failures: DNS and socket timeouts get specific connection kinds, and any
            // other throwable is wrapped in Failure.
            override fun onFailure(call: Call<T>, error: Throwable) {
                if (error is UnknownHostException) {
                    callback(Result.failure(ConnectionError(ConnectionFailure.CannotResolveHost(error))))

                } else if (error is SocketTimeoutException) {
                        callback(Result.failure(ConnectionError(ConnectionFailure.Timeout(error))))
                } else {
                    callback(Result.failure(Failure(error)))
                }
            }
        })
    }
}

/**
 * Uses the same classification as vitruveEnqueue, with no connectivity or availability checks,
 * reporting through separate callbacks.
 */
inline fun <reified T> Response<T>.toCallback(
    crossinline successCallback: (response: T) -> Unit,
    crossinline failureCallback: (error: Throwable) -> Unit,
    crossinline otherFailureCallback: (
        statusCode: Int,
        errorBody: String?,
        jsonElement: JsonElement?,
        errorMessage: String?
    ) -> Unit
) {
    val statusCode = raw().code

    val responseBody: T? = if (isSuccessful) body() else null

    if (T::class == Unit::class && statusCode in 200..299) {
        successCallback(Unit as T)

    } else if (responseBody != null && statusCode in 200..299) {
        successCallback(responseBody)

    } else {
        if (statusCode == 401) {
            failureCallback(AuthenticationError.Unauthorized)
            return
        }

        if (statusCode == 408) {
            failureCallback(ConnectionError(ConnectionFailure.Timeout(null)))
            return
        }

        val errorBody = errorBody()?.string()

        val (jsonElement, errorMessage) = try {
            val element = JsonParser.parseString(errorBody)
            element to element?.asJsonObject?.get("message")?.asString
        } catch (throwable: Throwable) {
            Firebase.crashlytics.recordException(throwable)
            null to null
        }

        if (statusCode in 500..599) {
            failureCallback(ServerError(errorBody, errorMessage))

        } else if (errorMessage == null) {
            failureCallback(InvalidResponse(statusCode, errorBody, jsonElement, null))

        } else if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
            failureCallback(AuthenticationError.Unauthorized)

        } else {
            // Unlike vitruveEnqueue, an unmatched message makes no error here; the status, raw
            // body, parsed element and original-case message go to the caller, which must settle
            // the outcome itself.
            otherFailureCallback.invoke(
                    statusCode,
                    errorBody,
                    jsonElement,
                    errorMessage
            )
        }
    }
}
