/*
 * Turns the outcome of an asynchronous Retrofit request for a list of ExerciseMuscle into a Result
 * handed to one callback lambda. onResponse delivers a 2xx reply that has a body as a success. It
 * maps other replies to domain errors by status code and, after that, by the "message" field of a
 * JSON error body, while onFailure maps transport exceptions to connection or generic failures.
 * Each failure then passes one shared check: an Unauthorized error, or an InvalidResponse whose
 * httpCode is 401 or 5xx, starts a forced token refresh through the injected
 * FirebaseAuthenticationDataSource instead of being reported.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callback receives the Result on every path that does not start a refresh. callRef, repository
 * and token are never read in this class; they are only forwarded, together with the error, to
 * MusclesTokenRefreshCallback when a refresh is started.
 */
internal class MusclesEnqueueCallback(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseMuscle>>>,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : Callback<List<ExerciseMuscle>> {
    /** Invoked for a received HTTP response.
     *
     *
     * Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
     * Call [Response.isSuccessful] to determine if the response indicates success.
     */
    override fun onResponse(
        call: Call<List<ExerciseMuscle>>,
        response: Response<List<ExerciseMuscle>>
    ) {
        // The status code is read from the underlying OkHttp response before the branches, so the
        // 2xx checks and the 401, 408 and 5xx dispatch below all test the same value.
        val code = response.raw().code
        // The body is only taken for a successful reply, so a non-null body below implies a 2xx
        // code. A 2xx reply whose body is null fails the next check as well and falls through to
        // the status dispatch in the final else branch.
        val body = if (response.isSuccessful) response.body() else null
        val isDecodable = List::class == Unit::class
        if (isDecodable && code in (200 until 300)) {
            val result = Result.success(Unit as List<ExerciseMuscle>)
            if (result.isSuccess) {
                callback(result)
            }
            val error = result.exceptionOrNull()
            if (error == null) {
                return
            }
            when (error) {
                is AuthenticationError.Unauthorized,
                is NetworkServiceError.Failure,
                is NetworkServiceError.InvalidResponse -> {
                    if ((error is NetworkServiceError.InvalidResponse && error.httpCode == 401)
                        || error is AuthenticationError.Unauthorized
                        || (error is NetworkServiceError.InvalidResponse && error.httpCode in (500 until 600))
                    ) { // Check for common bad token case
                        val firebaseDataSource =
                            getInjected(FirebaseAuthenticationDataSource::class)
                        firebaseDataSource.refreshToken(
                            true,
                            MusclesTokenRefreshCallback(
                                callback,
                                callRef,
                                error,
                                repository,
                                token
                            )
                        )
                        return
                    }
                }
            }
            callback(Result.failure(error))
            return
        } else if (body != null && code in (200 until 300)) {
            val result = Result.success(body)
            if (result.isSuccess) {
                callback(result)
            }
            // A success Result has no exception, so exceptionOrNull gives null and the method
            // returns at the next check. The refresh logic below therefore never runs after a
            // success has been delivered.
            val error = result.exceptionOrNull()
            if (error == null) {
                return
            }
            when (error) {
                is AuthenticationError.Unauthorized,
                is NetworkServiceError.Failure,
                is NetworkServiceError.InvalidResponse -> {
                    // Only some of the matched types lead to a refresh. Unauthorized always does,
                    // and InvalidResponse only does when httpCode is 401 or within 500 until 600,
                    // that is 500 to 599. Failure never passes this condition, so it falls through
                    // to the failure report.
                    if ((error is NetworkServiceError.InvalidResponse && error.httpCode == 401)
                        || error is AuthenticationError.Unauthorized
                        || (error is NetworkServiceError.InvalidResponse && error.httpCode in (500 until 600))
                    ) { // Check for common bad token case
                        val firebaseDataSource =
                            getInjected(FirebaseAuthenticationDataSource::class)
                        // refreshToken is called with true and a MusclesTokenRefreshCallback that
                        // carries the original callback, the call reference, the error, the
                        // repository and the token. The method then returns without invoking
                        // callback on this path.
                        firebaseDataSource.refreshToken(
                            true,
                            MusclesTokenRefreshCallback(
                                callback,
                                callRef,
                                error,
                                repository,
                                token
                            )
                        )
                        return
                    }
                }
            }
            // Any error that was not sent to a refresh above is reported to the caller as the
            // failure result.
            callback(Result.failure(error))
            return
        } else {
            // This branch is reached for non-2xx codes and for a 2xx reply with a null body. Codes
            // 401 and 408 are mapped directly from the status, without reading the error body.
            when (code) {
                401 -> {
                    // A 401 becomes AuthenticationError.Unauthorized. Because this is a failure,
                    // isSuccess is false and the next check skips the callback. The error then
                    // matches the refresh condition, so a 401 ends at the return after
                    // refreshToken rather than at the failure report.
                    val error = Result.failure<List<ExerciseMuscle>>(AuthenticationError.Unauthorized)
                    if (error.isSuccess) {
                        callback(error)
                    }
                    val error2 = error.exceptionOrNull()
                    if (error2 == null) {
                        return
                    }
                    when (error2) {
                        is AuthenticationError.Unauthorized,
                        is NetworkServiceError.Failure,
                        is NetworkServiceError.InvalidResponse -> {
                            if ((error2 is NetworkServiceError.InvalidResponse && error2.httpCode == 401)
                                || error2 is AuthenticationError.Unauthorized
                                || (error2 is NetworkServiceError.InvalidResponse && error2.httpCode in (500 until 600))
                            ) { // Check for common bad token case
                                // The data source is looked up from the injection container at the
                                // moment of the refresh; this class does not hold a reference to
                                // it.
                                val firebaseDataSource =
                                    getInjected(FirebaseAuthenticationDataSource::class)
                                firebaseDataSource.refreshToken(
                                    true,
                                    MusclesTokenRefreshCallback(
                                        callback,
                                        callRef,
                                        error2,
                                        repository,
                                        token
                                    )
                                )
                                return
                            }
                        }
                    }
                    callback(Result.failure(error2))
                    return
                }
                408 -> {
                    // A 408 reply is reported as a Timeout connection error with a null cause,
                    // because no exception was thrown. onFailure builds the same error type but
                    // attaches the SocketTimeoutException.
                    val error = Result.failure<List<ExerciseMuscle>>(NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)))
                    if (error.isSuccess) {
                        callback(error)
                    }
                    val error2 = error.exceptionOrNull()
                    if (error2 == null) {
                        return
                    }
                    when (error2) {
                        is AuthenticationError.Unauthorized,
                        is NetworkServiceError.InvalidResponse,
                        is NetworkServiceError.Failure -> {
                            if ((error2 is NetworkServiceError.InvalidResponse && error2.httpCode == 401)
                                || error2 is AuthenticationError.Unauthorized
                                || (error2 is NetworkServiceError.InvalidResponse && error2.httpCode in (500 until 600))
                            ) { // Check for common bad token case
                                val firebaseDataSource =
                                    getInjected(FirebaseAuthenticationDataSource::class)
                                firebaseDataSource.refreshToken(
                                    true,
                                    MusclesTokenRefreshCallback(
                                        callback,
                                        callRef,
                                        error2,
                                        repository,
                                        token
                                    )
                                )
                                return
                            }
                        }
                    }
                    // Any error that did not meet the refresh condition reaches the caller here as
                    // a failure.
                    callback(Result.failure(error2))
                    return
                }
                else -> {
                    // The error body is read into a string once, because an OkHttp body stream
                    // cannot be read twice. The same string is reused both for parsing and as the
                    // raw payload in the errors below, and it is null when there is no error body.
                    val errorBodyString = response.errorBody()?.string()
                    // Parsing yields the JSON tree and its "message" string. Any throwable is
                    // recorded to Crashlytics and replaced by (null, null), which drops the parsed
                    // tree while the raw string stays in errorBodyString. This covers malformed
                    // JSON, a body that is not an object (for example [1], where asJsonObject
                    // throws) and a "message" that is an object, array or JSON null. A missing
                    // "message" key gives a null message but keeps the tree.
                    val (errorBodyJson, message) = try {
                        val json = JsonParser.parseString(errorBodyString)
                        Pair(json, json?.asJsonObject?.get("message")?.asString)
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        Pair(null, null)
                    }
                    // Status 500 to 599 is tested before the message, so a server error stays a
                    // ServerError whatever its body says. For example, a 503 whose message starts
                    // with the unauthorized text is still a ServerError.
                    if (code in (500 until 600)) {
                        // ServerError carries the raw body string and the parsed message, either
                        // of which may be null.
                        val result = Result.failure<List<ExerciseMuscle>>(
                            NetworkServiceError.ServerError(errorBodyString, message)
                        )
                        if (result.isSuccess) {
                            callback(result)
                        }
                        val error = result.exceptionOrNull()
                        if (error == null) {
                            return
                        }
                        when (error) {
                            is AuthenticationError.Unauthorized,
                            is NetworkServiceError.InvalidResponse,
                            is NetworkServiceError.Failure -> {
                                if ((error is NetworkServiceError.InvalidResponse && error.httpCode == 401)
                                    || error is AuthenticationError.Unauthorized
                                    || (error is NetworkServiceError.InvalidResponse && error.httpCode in (500 until 600))
                                ) { // Check for common bad token case
                                    val firebaseDataSource =
                                        getInjected(FirebaseAuthenticationDataSource::class)
                                    firebaseDataSource.refreshToken(
                                        true,
                                        MusclesTokenRefreshCallback(
                                            callback,
                                            callRef,
                                            error,
                                            repository,
                                            token
                                        )
                                    )
                                    return
                                }
                            }
                        }
                        callback(Result.failure(error))
                        return
                    } else if (message == null) { // Expect a message back
                        val result = Result.failure<List<ExerciseMuscle>>(
                            NetworkServiceError.InvalidResponse(code, errorBodyString, errorBodyJson, null)
                        )
                        if (result.isSuccess) {
                            callback(result)
                        }
                        val error = result.exceptionOrNull()
                        if (error == null) {
                            return
                        }
                        when (error) {
                            is AuthenticationError.Unauthorized,
                            is NetworkServiceError.InvalidResponse,
                            is NetworkServiceError.Failure -> {
                                if ((error is NetworkServiceError.InvalidResponse && error.httpCode == 401)
                                    || error is AuthenticationError.Unauthorized
                                    || (error is NetworkServiceError.InvalidResponse && error.httpCode in (500 until 600))
                                ) { // Check for common bad token case
                                    val firebaseDataSource =
                                        getInjected(FirebaseAuthenticationDataSource::class)
                                    firebaseDataSource.refreshToken(
                                        true,
                                        MusclesTokenRefreshCallback(
                                            callback,
                                            callRef,
                                            error,
                                            repository,
                                            token
                                        )
                                    )
                                    return
                                }
                            }
                        }
                        callback(Result.failure(error))
                        return
                    } else if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                        // A message-based unauthorized reply is handled like a 401. The
                        // Unauthorized error passes the refresh condition, so this branch ends in
                        // a token refresh rather than in a report.
                        val result = Result.failure<List<ExerciseMuscle>>(AuthenticationError.Unauthorized)
                        if (result.isSuccess) {
                            callback(result)
                        }
                        val error = result.exceptionOrNull()
                        if (error == null) {
                            return
                        }
                        when (error) {
                            is AuthenticationError.Unauthorized,
                            is NetworkServiceError.InvalidResponse,
                            is NetworkServiceError.Failure -> {
                                if ((error is NetworkServiceError.InvalidResponse && error.httpCode == 401)
                                    || error is AuthenticationError.Unauthorized
                                    || (error is NetworkServiceError.InvalidResponse && error.httpCode in (500 until 600))
                                ) { // Check for common bad token case
                                    val firebaseDataSource =
                                        getInjected(FirebaseAuthenticationDataSource::class)
                                    firebaseDataSource.refreshToken(
                                        true,
                                        MusclesTokenRefreshCallback(
                                            callback,
                                            callRef,
                                            error,
                                            repository,
                                            token
                                        )
                                    )
                                    return
                                }
                            }
                        }
                        callback(Result.failure(error))
                        return
                    } else {
                        // Every remaining reply keeps the server's message inside InvalidResponse,
                        // along with the code, the raw body and the parsed tree.
                        val result = Result.failure<List<ExerciseMuscle>>(
                            NetworkServiceError.InvalidResponse(code, errorBodyString,
                                errorBodyJson, message)
                        )
                        if (result.isSuccess) {
                            callback(result)
                        }
                        val error = result.exceptionOrNull()
                        if (error == null) {
                            return
                        }
                        when (error) {
                            is AuthenticationError.Unauthorized,
                            is NetworkServiceError.InvalidResponse,
                            is NetworkServiceError.Failure -> {
                                if ((error is NetworkServiceError.InvalidResponse && error.httpCode == 401)
                                    || error is AuthenticationError.Unauthorized
                                    || (error is NetworkServiceError.InvalidResponse && error.httpCode in (500 until 600))
                                ) { // Check for common bad token case
                                    val firebaseDataSource =
                                        getInjected(FirebaseAuthenticationDataSource::class)
                                    firebaseDataSource.refreshToken(
                                        true,
                                        MusclesTokenRefreshCallback(
                                            callback,
                                            callRef,
                                            error,
                                            repository,
                                            token
                                        )
                                    )
                                    return
                                }
                            }
                        }
                        callback(Result.failure(error))
                        return
                    }
                }
            }
        }
    }

    /** Invoked when a network exception occurred talking to the server or when an unexpected
     * exception occurred creating the request or processing the response.
     */
    override fun onFailure(call: Call<List<ExerciseMuscle>>, t: Throwable) {
        // Transport exceptions are mapped by their runtime type. The else case takes every
        // throwable that is neither a socket timeout nor an unresolved host.
        when(t) {
            is SocketTimeoutException -> {
                // A socket timeout becomes the same Timeout connection error used for HTTP 408,
                // but here the exception is kept as its cause.
                val result = Result.failure<List<ExerciseMuscle>>(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                )
                if (result.isSuccess) {
                    callback(result)
                }
                // exceptionOrNull returns the failure just built, so the null check does not
                // return, and the error continues to the shared refresh check.
                val error = result.exceptionOrNull()
                if (error == null) {
                    return
                }
                when (error) {
                    is AuthenticationError.Unauthorized,
                    is NetworkServiceError.InvalidResponse,
                    is NetworkServiceError.Failure -> {
                        if ((error is NetworkServiceError.InvalidResponse && error.httpCode == 401)
                            || error is AuthenticationError.Unauthorized
                            || (error is NetworkServiceError.InvalidResponse && error.httpCode in (500 until 600))
                        ) { // Check for common bad token case
                            val firebaseDataSource =
                                getInjected(FirebaseAuthenticationDataSource::class)
                            firebaseDataSource.refreshToken(
                                true,
                                MusclesTokenRefreshCallback(
                                    callback,
                                    callRef,
                                    error,
                                    repository,
                                    token
                                )
                            )
                            return
                        }
                    }
                }
                callback(Result.failure(error))
                return
            }
            is UnknownHostException -> {
                // A host name that cannot be resolved becomes a CannotResolveHost connection
                // error, with the exception attached.
                val result = Result.failure<List<ExerciseMuscle>>(
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                )
                if (result.isSuccess) {
                    callback(result)
                }
                val error = result.exceptionOrNull()
                if (error == null) {
                    return
                }
                when (error) {
                    is AuthenticationError.Unauthorized,
                    is NetworkServiceError.InvalidResponse,
                    is NetworkServiceError.Failure -> {
                        if ((error is NetworkServiceError.InvalidResponse && error.httpCode == 401)
                            || error is AuthenticationError.Unauthorized
                            || (error is NetworkServiceError.InvalidResponse && error.httpCode in (500 until 600))
                        ) { // Check for common bad token case
                            val firebaseDataSource =
                                getInjected(FirebaseAuthenticationDataSource::class)
                            firebaseDataSource.refreshToken(
                                true,
                                MusclesTokenRefreshCallback(
                                    callback,
                                    callRef,
                                    error,
                                    repository,
                                    token
                                )
                            )
                            return
                        }
                    }
                }
                callback(Result.failure(error))
                return
            }
            else -> {
                // Any other throwable is wrapped as NetworkServiceError.Failure. Failure is listed
                // in the when below, but the inner condition only accepts Unauthorized or
                // InvalidResponse, so this error goes to the failure report rather than to a
                // refresh.
                val result = Result.failure<List<ExerciseMuscle>>(
                    NetworkServiceError.Failure(t)
                )
                if (result.isSuccess) {
                    callback(result)
                }
                val error = result.exceptionOrNull()
                if (error == null) {
                    return
                }
                when (error) {
                    is AuthenticationError.Unauthorized,
                    is NetworkServiceError.InvalidResponse,
                    is NetworkServiceError.Failure -> {
                        if ((error is NetworkServiceError.InvalidResponse && error.httpCode == 401)
                            || error is AuthenticationError.Unauthorized
                            || (error is NetworkServiceError.InvalidResponse && error.httpCode in (500 until 600))
                        ) { // Check for common bad token case
                            val firebaseDataSource =
                                getInjected(FirebaseAuthenticationDataSource::class)
                            firebaseDataSource.refreshToken(
                                true,
                                MusclesTokenRefreshCallback(
                                    callback,
                                    callRef,
                                    error,
                                    repository,
                                    token
                                )
                            )
                            return
                        }
                    }
                }
                // The wrapped Failure reaches the caller here, which ends the only path left in
                // onFailure.
                callback(Result.failure(error))
                return
            }
        }
    }

}
