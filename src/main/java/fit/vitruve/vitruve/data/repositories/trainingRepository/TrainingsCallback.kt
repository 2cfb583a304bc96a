/*
 * Turns the outcome of a Retrofit call for a list of TrainingDto into a Result for the caller's
 * callback. A 2xx response with a body becomes a success. Error statuses, error bodies and
 * transport exceptions become typed errors: authentication, timeout, host resolution, server or
 * invalid response. Each error then goes through the same test. If it passes, a forced token
 * refresh starts through FirebaseAuthenticationDataSource, and a TrainingsTokenRefreshHandler
 * takes the callback, the call reference, the error and the original query parameters. If it
 * fails, the error goes straight to the callback as a failure.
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
import fit.vitruve.vitruve.data.models.training.TrainingDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Only callback is ever invoked directly, and only when no refresh is started. callRef,
 * repository, token and the query parameters (exercise name, date range, page, limit, order) are
 * read only to build TrainingsTokenRefreshHandler. The handler therefore gets everything that
 * described the original request.
 */
internal class TrainingsCallback(
    private val callback: (Result<List<TrainingDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<TrainingDto>>?>,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val exerciseUniqueName: String,
    private val fromDate: Date?,
    private val toDate: Date?,
    private val page: Int?,
    private val limit: Int?,
    private val descendingOrder: Boolean
) : Callback<List<TrainingDto>> {
    /**
     * Checks run in a fixed order, and the first match returns: success, then status 401, then
     * status 408, then the error body. A 401 or 408 is classified by its status alone, and its
     * error body is never read.
     */
    override fun onResponse(call: Call<List<TrainingDto>>, response: Response<List<TrainingDto>>) {
        val raw = response.raw()
        val httpCode = raw.code
        // Retrofit reports isSuccessful only for 2xx statuses, so a body is taken only from
        // successful responses. A 2xx with a null body, such as a 204, fails both success checks
        // and falls into the else branch below.
        val body = if (response.isSuccessful) response.body() else null
        // A Unit response type has no body, so a 2xx status alone means success
        val typeIsUnit = List::class == Unit::class
        if (typeIsUnit && httpCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            return callback(Result.success(Unit as List<TrainingDto>))
        }
        // Both conditions are needed because a successful response can still carry a null body.
        if (body != null && httpCode in 200..299) {
            return callback(Result.success(body))
        }
        when (httpCode) {
            401 -> {
                // This error is AuthenticationError.Unauthorized, so the second half of the test
                // below always holds. A 401 status therefore always starts a refresh and never
                // fails directly.
                val err: Throwable = AuthenticationError.Unauthorized
                // Unauthorized and 401/5xx responses refresh the token and retry the request
                if (err is NetworkServiceError.InvalidResponse && (err.httpCode == 401 || err.httpCode in 500..599) ||
                    err is AuthenticationError.Unauthorized
                ) {
                    // force = true asks for a new token even if a cached one exists. The caller's
                    // callback is handed to the handler instead of being invoked here.
                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                        force = true,
                        callback = TrainingsTokenRefreshHandler(
                            callback = callback,
                            callRef = callRef,
                            error = err,
                            repository = repository,
                            token = token,
                            exerciseUniqueName = exerciseUniqueName,
                            fromDate = fromDate,
                            toDate = toDate,
                            page = page,
                            limit = limit,
                            descendingOrder = descendingOrder
                        )
                    )
                    // The early return keeps callback from also receiving a failure for this same
                    // response while the refresh is pending.
                    return
                } else return callback(Result.failure(err))
            }
            408 -> {
                // The timeout has a null cause because an HTTP 408 is a response, not an
                // exception. onFailure passes the thrown SocketTimeoutException instead.
                val err: Throwable = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(null)
                )
                // The shared test retries only for Unauthorized, or for InvalidResponse whose
                // httpCode is 401 or 5xx. Any other error is delivered as a failure.
                if (err is NetworkServiceError.InvalidResponse && (err.httpCode == 401 || err.httpCode in 500..599) ||
                    err is AuthenticationError.Unauthorized
                ) {
                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                        force = true,
                        callback = TrainingsTokenRefreshHandler(
                            callback = callback,
                            callRef = callRef,
                            error = err,
                            repository = repository,
                            token = token,
                            exerciseUniqueName = exerciseUniqueName,
                            fromDate = fromDate,
                            toDate = toDate,
                            page = page,
                            limit = limit,
                            descendingOrder = descendingOrder
                        )
                    )
                    return
                } else return callback(Result.failure(err))
            }
            else -> {
                // OkHttp's string() consumes the body stream, so the text is read once here and
                // reused for parsing and for every error built below.
                val errorBody = response.errorBody()?.string()
                var jsonError: JsonElement? = null
                // Any exception is caught here and recorded in Crashlytics, whether it comes from
                // parsing or from reading "message" as a string on a JSON object. A missing
                // "message" key gives null without an exception, and the parsed jsonError is kept.
                val jsonErrorMessage = try {
                    jsonError = JsonParser.parseString(errorBody)
                    jsonError?.asJsonObject
                        ?.get("message")
                        ?.asString
                } catch (t: Throwable) {
                    Firebase.crashlytics.recordException(t)
                    // The reset matters when parsing succeeds but a later step throws. For
                    // example, the body "[1,2]" parses to an array, then asJsonObject throws.
                    // Without the reset, that array would still be attached to the error.
                    jsonError = null
                    null
                }
                // 5xx is tested before the message is inspected. A 503 whose message starts with
                // the unauthorized text therefore becomes a ServerError, not Unauthorized.
                if (httpCode in 500..599) {
                    val err: Throwable = NetworkServiceError.ServerError(
                        errorBody,
                        jsonErrorMessage
                    )
                    if (err is NetworkServiceError.InvalidResponse && (err.httpCode == 401 || err.httpCode in 500..599) ||
                        err is AuthenticationError.Unauthorized
                    ) {
                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            force = true,
                            callback = TrainingsTokenRefreshHandler(
                                callback = callback,
                                callRef = callRef,
                                error = err,
                                repository = repository,
                                token = token,
                                exerciseUniqueName = exerciseUniqueName,
                                fromDate = fromDate,
                                toDate = toDate,
                                page = page,
                                limit = limit,
                                descendingOrder = descendingOrder
                            )
                        )
                        return
                    } else return callback(Result.failure(err))
                }
                // Here the status is neither 401, 408 nor 5xx, and there is no usable message. For
                // example, a 403 with body {"error":"x"} gives InvalidResponse(403, body text,
                // that JSON object, null). An unparseable body gives the same error with a null
                // jsonError.
                if (jsonErrorMessage == null) {
                    val err: Throwable = NetworkServiceError.InvalidResponse(
                        httpCode,
                        errorBody,
                        jsonError,
                        null
                    )
                    if (err is NetworkServiceError.InvalidResponse && (err.httpCode == 401 || err.httpCode in 500..599) ||
                        err is AuthenticationError.Unauthorized
                    ) {
                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            force = true,
                            callback = TrainingsTokenRefreshHandler(
                                callback = callback,
                                callRef = callRef,
                                error = err,
                                repository = repository,
                                token = token,
                                exerciseUniqueName = exerciseUniqueName,
                                fromDate = fromDate,
                                toDate = toDate,
                                page = page,
                                limit = limit,
                                descendingOrder = descendingOrder
                            )
                        )
                        return
                    } else return callback(Result.failure(err))
                }
                // Both sides are uppercased, so the prefix match ignores case. Any message that
                // begins with the unauthorized raw value is treated as an authentication failure
                // whatever its status and whatever follows the prefix.
                val upperCaseJsonMessage = jsonErrorMessage.uppercase()
                val upperCaseUnauthorizedMessage = ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                if (upperCaseJsonMessage.startsWith(upperCaseUnauthorizedMessage)) {
                    // Unauthorized passes the shared test, so this path always starts a token
                    // refresh, the same as a 401 status.
                    val err: Throwable = AuthenticationError.Unauthorized
                    if (err is NetworkServiceError.InvalidResponse && (err.httpCode == 401 || err.httpCode in 500..599) ||
                        err is AuthenticationError.Unauthorized
                    ) {
                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            force = true,
                            callback = TrainingsTokenRefreshHandler(
                                callback = callback,
                                callRef = callRef,
                                error = err,
                                repository = repository,
                                token = token,
                                exerciseUniqueName = exerciseUniqueName,
                                fromDate = fromDate,
                                toDate = toDate,
                                page = page,
                                limit = limit,
                                descendingOrder = descendingOrder
                            )
                        )
                        return
                    } else return callback(Result.failure(err))
                } else {
                    // Unlike the branch above, this error keeps the extracted message alongside
                    // the status, raw body and parsed JSON.
                    val err: Throwable = NetworkServiceError.InvalidResponse(
                        httpCode,
                        errorBody,
                        jsonError,
                        jsonErrorMessage
                    )
                    if (err is NetworkServiceError.InvalidResponse && (err.httpCode == 401 || err.httpCode in 500..599) ||
                        err is AuthenticationError.Unauthorized
                    ) {
                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            force = true,
                            callback = TrainingsTokenRefreshHandler(
                                callback = callback,
                                callRef = callRef,
                                error = err,
                                repository = repository,
                                token = token,
                                exerciseUniqueName = exerciseUniqueName,
                                fromDate = fromDate,
                                toDate = toDate,
                                page = page,
                                limit = limit,
                                descendingOrder = descendingOrder
                            )
                        )
                        return
                    } else return callback(Result.failure(err))
                }
            }
        }
    }

    /**
     * Retrofit calls this when no HTTP response arrived, so the Throwable is mapped by its type
     * rather than by a status.
     */
    override fun onFailure(call: Call<List<TrainingDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                // UnknownHostException means DNS lookup failed. The exception is kept as the cause
                // of CannotResolveHost.
                val err: Throwable = NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                )
                if (err is NetworkServiceError.InvalidResponse && (err.httpCode == 401 || err.httpCode in 500..599) ||
                    err is AuthenticationError.Unauthorized
                ) {
                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                        force = true,
                        callback = TrainingsTokenRefreshHandler(
                            callback = callback,
                            callRef = callRef,
                            error = err,
                            repository = repository,
                            token = token,
                            exerciseUniqueName = exerciseUniqueName,
                            fromDate = fromDate,
                            toDate = toDate,
                            page = page,
                            limit = limit,
                            descendingOrder = descendingOrder
                        )
                    )
                    return
                } else return callback(Result.failure(err))
            }
            is SocketTimeoutException -> {
                // The thrown exception is kept as the cause here, unlike the null cause built for
                // an HTTP 408 in onResponse.
                val err: Throwable = NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
                if (err is NetworkServiceError.InvalidResponse && (err.httpCode == 401 || err.httpCode in 500..599) ||
                    err is AuthenticationError.Unauthorized
                ) {
                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                        force = true,
                        callback = TrainingsTokenRefreshHandler(
                            callback = callback,
                            callRef = callRef,
                            error = err,
                            repository = repository,
                            token = token,
                            exerciseUniqueName = exerciseUniqueName,
                            fromDate = fromDate,
                            toDate = toDate,
                            page = page,
                            limit = limit,
                            descendingOrder = descendingOrder
                        )
                    )
                    return
                } else return callback(Result.failure(err))
            }
            else -> {
                // Any other Throwable is wrapped unchanged in Failure. It goes through the same
                // test as the other errors before reaching callback.
                val err: Throwable = NetworkServiceError.Failure(t)
                if (err is NetworkServiceError.InvalidResponse && (err.httpCode == 401 || err.httpCode in 500..599) ||
                    err is AuthenticationError.Unauthorized
                ) {
                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                        force = true,
                        callback = TrainingsTokenRefreshHandler(
                            callback = callback,
                            callRef = callRef,
                            error = err,
                            repository = repository,
                            token = token,
                            exerciseUniqueName = exerciseUniqueName,
                            fromDate = fromDate,
                            toDate = toDate,
                            page = page,
                            limit = limit,
                            descendingOrder = descendingOrder
                        )
                    )
                    return
                } else return callback(Result.failure(err))
            }
        }
    }
}
