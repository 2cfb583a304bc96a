/*
 * Turns the outcome of one Retrofit exercise-download call into a Result<Unit> for the caller's
 * callback. onResponse reads the status code and passes it to a local dispatcher that separates
 * 2xx, 401, 408, 5xx and all other codes, reading and parsing the error body only for the last two
 * groups. onFailure maps transport exceptions instead. Every failure path wraps its error in a
 * kotlin.Result and runs the same handler. That handler either passes the error on or, for
 * Unauthorized and qualifying InvalidResponse errors, refreshes the Firebase token and calls
 * repository.downloadExercise again with the new token plus the userId, templateFirebaseId and
 * callback held by this instance.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for one exercise download. It turns the HTTP status, error body or transport
 * exception into a single Result for callback. For auth-type failures it asks
 * FirebaseAuthenticationDataSource to refresh the token, then starts the download again through
 * repository. The retry sends the refreshed token and reuses the callback, callRef, userId and
 * templateFirebaseId this instance was built with.
 */
class ExerciseDownloadResponseCallback(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val templateFirebaseId: String
) : Callback<Unit> {
    /**
     * Retrofit calls this for any HTTP status, not just 2xx. It only works out the status code and
     * an error body, then leaves every decision to internalCallback. Because internalCallback is
     * declared inside, it can reach the instance fields, and its returns end the handling of this
     * response.
     */
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // Unauthorized errors and invalid responses with 401 or 5xx refresh the token and retry
        fun internalCallback(
            code: Int,
            data: Unit,
            errorBody: ResponseBody?
        ) {
            // Codes are checked in a fixed order: 2xx first, then 401, 408, 5xx and finally
            // everything else. Only the last two groups touch errorBody, so a 401 or 408 leaves
            // the body unread.
            when (code) {
                in 200..299 -> {
                    // A success Result makes only onSuccess run, so the caller receives
                    // Result.success(Unit). The data value itself is not passed on.
                    kotlin.Result.success(data)
                        .onSuccess { callback.invoke(Result.success(Unit)) }
                        .onFailure {
                            // The shared handler decides by error type alone: Unauthorized and
                            // InvalidResponse may lead to a token refresh, and any other type is
                            // reported as it is.
                            when (val error = it) {
                                is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                    // The guard lets an InvalidResponse go on to the refresh only
                                    // when its httpCode is 401 or in 500..599. For example,
                                    // httpCode 403 goes straight to the caller, while 503
                                    // continues below. Unauthorized is never stopped by this
                                    // check.
                                    if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                        callback.invoke(Result.failure(error))
                                        return
                                    }
                                    // refreshToken is called with true and answers through a
                                    // lambda. Only on success does the download start again, with
                                    // the token from the lambda replacing the one this instance
                                    // was built with.
                                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                        true
                                    ) { result ->
                                        result.onSuccess {
                                            // The retry passes the original caller callback on, so
                                            // this attempt reports nothing further itself.
                                            repository.downloadExercise(it, userId, templateFirebaseId, callback)
                                        }.onFailure {
                                            // If the refresh fails, the caller gets the refresh
                                            // error, not the Unauthorized or InvalidResponse that
                                            // triggered it.
                                            callback.invoke(Result.failure(it))
                                        }
                                    }
                                    // Returning here ends internalCallback without calling
                                    // callback; the answer comes later from the refresh lambda.
                                    return
                                }

                                else -> {
                                    // Any other error type is delivered unchanged, with no
                                    // refresh.
                                    callback.invoke(Result.failure(error))
                                    return
                                }
                            }
                        }
                }

                else -> {
                    // A when with no subject picks the first true condition, so 401 and 408 are
                    // handled before the error body is read.
                    when {
                        // A 401 counts as Unauthorized whatever the body says; the body is never
                        // read on this path.
                        code == 401 -> {
                            // A fixed Unauthorized failure always takes the refresh path below,
                            // because the InvalidResponse guard does not apply to it.
                            kotlin.Result.failure<Unit>(AuthenticationError.Unauthorized)
                                .onSuccess { callback.invoke(Result.success(Unit)) }
                                .onFailure {
                                    when (val error = it) {
                                        is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                            if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                                callback.invoke(Result.failure(error))
                                                return
                                            }
                                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                                true
                                            ) { result ->
                                                result.onSuccess {
                                                    // After a 401, a successful refresh restarts the
                                                    // download with the new token. A failed refresh
                                                    // reports the refresh error instead.
                                                    repository.downloadExercise(it, userId, templateFirebaseId, callback)
                                                }.onFailure {
                                                    callback.invoke(Result.failure(it))
                                                }
                                            }
                                            return
                                        }

                                        else -> {
                                            callback.invoke(Result.failure(error))
                                            return
                                        }
                                    }
                                }
                        }

                        // A 408 becomes a Timeout connection error with a null cause, since no
                        // exception exists here. The SocketTimeoutException path in onFailure
                        // passes its exception instead.
                        code == 408 -> {
                            // Building a failure Result means only the onFailure block runs, so
                            // the timeout goes through the shared type check.
                            kotlin.Result.failure<Unit>(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.Timeout(
                                        null
                                    )
                                )
                            )
                                .onSuccess { callback.invoke(Result.success(Unit)) }
                                .onFailure {
                                    // Whether a 408 leads to a refresh depends only on whether its
                                    // error is an Unauthorized or InvalidResponse instance;
                                    // otherwise the else branch reports it.
                                    when (val error = it) {
                                        is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                            if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                                callback.invoke(Result.failure(error))
                                                return
                                            }
                                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                                true
                                            ) { result ->
                                                result.onSuccess {
                                                    repository.downloadExercise(it, userId, templateFirebaseId, callback)
                                                }.onFailure {
                                                    callback.invoke(Result.failure(it))
                                                }
                                            }
                                            return
                                        }

                                        else -> {
                                            callback.invoke(Result.failure(error))
                                            return
                                        }
                                    }
                                }
                        }

                        else -> {
                            // string() reads the whole error body and closes it, so it can be read
                            // only once. Here it is read after the 401 and 408 checks and reused
                            // for parsing and for the error objects. The value is null when there
                            // is no error body.
                            val errorBodyString = errorBody?.string()
                            // parse the error body as JSON to extract its "message" field
                            var json: JsonElement? = null
                            // backendMessage is the "message" string of a JSON object body. It is
                            // null when the key is missing or parsing fails. json keeps the parsed
                            // tree for InvalidResponse.
                            val backendMessage: String? = try {
                                json = JsonParser.parseString(errorBodyString)
                                // asJsonObject throws for JSON that is not an object, such as a
                                // string or number. asString throws for values such as a nested
                                // object or JSON null. Both cases land in the catch.
                                json?.asJsonObject
                                    ?.get("message")
                                    ?.asString
                            } catch (e: Throwable) {
                                // Any parse problem is recorded to Crashlytics and then treated as
                                // "no backend message", not as a failure of its own.
                                Firebase.crashlytics.recordException(
                                    e
                                )
                                // json was assigned before the chain ran, so clearing it here
                                // keeps the rule that json is non-null only when the body parsed
                                // as a JSON object and reading message did not throw.
                                json = null
                                null
                            }
                            // map the status code and backend message to a typed error
                            when (code) {
                                in 500..599 -> {
                                    // Any 5xx becomes a ServerError carrying both the raw body
                                    // text and the extracted message; either may be null.
                                    val kotlinFailure = NetworkServiceError.ServerError(
                                        errorBodyString,
                                        backendMessage
                                    )
                                    kotlin.Result.failure<Unit>(kotlinFailure)
                                        .onSuccess { callback.invoke(Result.success(Unit)) }
                                        .onFailure {
                                            // A ServerError reaches the refresh only if it is also
                                            // one of the two types matched below; otherwise it is
                                            // delivered as is.
                                            when (val error = it) {
                                                is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                                    if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                                        callback.invoke(Result.failure(error))
                                                        return
                                                    }
                                                    getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                                        true
                                                    ) { result ->
                                                        result.onSuccess {
                                                            repository.downloadExercise(it, userId, templateFirebaseId, callback)
                                                        }.onFailure {
                                                            callback.invoke(Result.failure(it))
                                                        }
                                                    }
                                                    return
                                                }

                                                else -> {
                                                    callback.invoke(Result.failure(error))
                                                    return
                                                }
                                            }
                                        }
                                }

                                else -> {
                                    // With no backend message there is nothing to map. The raw
                                    // body and any parsed JSON object go into an InvalidResponse,
                                    // built with code as its first argument and no message.
                                    if (backendMessage == null) {
                                        val kotlinFailure = NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBodyString,
                                            json,
                                            null
                                        )
                                        kotlin.Result.failure<Unit>(kotlinFailure)
                                            .onSuccess { callback.invoke(Result.success(Unit)) }
                                            .onFailure {
                                                when (val error = it) {
                                                    is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                                        // Codes 401 and 500..599 never reach this branch. So
                                                        // the guard stops this error unless its httpCode
                                                        // differs from the code it was built with; for
                                                        // example, a 404 would be reported without a
                                                        // refresh.
                                                        if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                                            callback.invoke(Result.failure(error))
                                                            return
                                                        }
                                                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                                            true
                                                        ) { result ->
                                                            result.onSuccess {
                                                                repository.downloadExercise(it, userId, templateFirebaseId, callback)
                                                            }.onFailure {
                                                                callback.invoke(Result.failure(it))
                                                            }
                                                        }
                                                        return
                                                    }

                                                    else -> {
                                                        callback.invoke(Result.failure(error))
                                                        return
                                                    }
                                                }
                                            }
                                        // Returning here skips the message mapping below once a
                                        // failure has been reported or a refresh started.
                                        return
                                    }
                                    else {
                                        // When a backend message exists, it is compared with known
                                        // ErrorMessage values to pick a typed error. null means no
                                        // value matched.
                                        val errorMessage = when {
                                            // This check is a prefix match with both sides
                                            // uppercased, so extra text after the known value
                                            // still counts. It runs first, so a message starting
                                            // with that value wins over the exact checks below.
                                            backendMessage.uppercase()
                                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                AuthenticationError.Unauthorized
                                            }

                                            // These checks uppercase only the backend message and
                                            // compare it with rawValue unchanged. A match
                                            // therefore needs rawValue itself to be upper case and
                                            // the whole message to equal it.
                                            backendMessage.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                                FetchExercisesError.NotEnoughPermissions()
                                            }

                                            backendMessage.uppercase() == ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> {
                                                FetchExercisesError.UserMustBeAthlete()
                                            }

                                            backendMessage.uppercase() == ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> {
                                                FetchExercisesError.ErrorCreatingExercise()
                                            }

                                            else -> {
                                                // An unrecognised message gives null, which falls
                                                // through to the ?: run block below.
                                                null
                                            }
                                        }
                                        // A mapped Unauthorized takes the refresh path. The
                                        // FetchExercisesError values go through the same type
                                        // check and are reported unless they are Unauthorized or
                                        // InvalidResponse instances.
                                        errorMessage?.let {
                                            kotlin.Result.failure<Unit>(errorMessage).onSuccess {
                                                callback.invoke(Result.success(Unit))
                                            }.onFailure {
                                                when (val error = it) {
                                                    is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                                        if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                                            callback.invoke(Result.failure(error))
                                                            return
                                                        }
                                                        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                                            true
                                                        ) { result ->
                                                            result.onSuccess {
                                                                repository.downloadExercise(it, userId, templateFirebaseId, callback)
                                                            }.onFailure {
                                                                callback.invoke(Result.failure(it))
                                                            }
                                                        }
                                                        return
                                                    }

                                                    else -> {
                                                        callback.invoke(Result.failure(error))
                                                        return
                                                    }
                                                }
                                            }
                                        } ?: run {
                                            // An unmatched message is kept on the InvalidResponse
                                            // together with the code, raw body and parsed JSON, so
                                            // the backend's text stays available to the caller.
                                            val kotlinFailure = NetworkServiceError.InvalidResponse(
                                                code,
                                                errorBodyString,
                                                json,
                                                backendMessage
                                            )
                                            kotlin.Result.failure<Unit>(kotlinFailure)
                                                .onSuccess { callback.invoke(Result.success(Unit)) }
                                                .onFailure {
                                                    when (val error = it) {
                                                        is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                                            // As in the no-message case, any code that gets here
                                                            // is outside 401 and 500..599. The guard compares
                                                            // httpCode against those before any refresh.
                                                            if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                                                callback.invoke(Result.failure(error))
                                                                return
                                                            }
                                                            getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                                                true
                                                            ) { result ->
                                                                result.onSuccess {
                                                                    repository.downloadExercise(it, userId, templateFirebaseId, callback)
                                                                }.onFailure {
                                                                    callback.invoke(Result.failure(it))
                                                                }
                                                            }
                                                            return
                                                        }

                                                        else -> {
                                                            callback.invoke(Result.failure(error))
                                                            return
                                                        }
                                                    }
                                                }
                                        }
                                        // Ends internalCallback after whichever of the let or run
                                        // blocks handled the error.
                                        return
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The status comes from the raw OkHttp response, so it is available for error responses
        // too.
        val code = response.raw().code
        // The body is taken only for successful responses. For errors it stays null, and the error
        // body is read separately.
        val body = if (response.isSuccessful) response.body() else null

        when {
            // The first condition reduces to the status check, so every 2xx code is handled here,
            // with Unit as data and no error body.
            Unit is Unit && code in 200..299 -> {
                internalCallback(code, Unit, null)
                return
            }

            body != null && code in 200..299 -> {
                internalCallback(code, body, null)
                return
            }

            else -> {
                // Every non-2xx code passes errorBody, but internalCallback reads it only for
                // codes other than 401 and 408.
                internalCallback(code, Unit, response.errorBody())
                return
            }
        }
    }

    /**
     * Called when no HTTP response was obtained, for example when the host cannot be resolved or
     * the socket times out. The exception is mapped to a typed error and goes through the same
     * handler as the response paths.
     */
    override fun onFailure(
        call: Call<Unit>,
        t: Throwable,
    ) {
        // Branches on the exception type in order. UnknownHostException and SocketTimeoutException
        // each get their own ConnectionFailure, and any other Throwable falls to the generic
        // Failure.
        when (t) {
            is UnknownHostException -> {
                // The original exception is kept as the cause of CannotResolveHost.
                kotlin.Result.failure<Unit>(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )
                )
                    .onSuccess { callback.invoke(Result.success(Unit)) }
                    .onFailure {
                        // A connection error reaches the token refresh only if it is one of the
                        // two types matched below; otherwise the else branch reports it unchanged.
                        when (val error = it) {
                            is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                    callback.invoke(Result.failure(error))
                                    return
                                }
                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                    true
                                ) { result ->
                                    result.onSuccess {
                                        repository.downloadExercise(it, userId, templateFirebaseId, callback)
                                    }.onFailure {
                                        callback.invoke(Result.failure(it))
                                    }
                                }
                                return
                            }

                            else -> {
                                callback.invoke(Result.failure(error))
                                return
                            }
                        }
                    }
            }

            is SocketTimeoutException -> {
                // A socket timeout maps to the same Timeout kind as an HTTP 408, but carries the
                // exception instead of null.
                kotlin.Result.failure<Unit>(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    )
                )
                    .onSuccess { callback.invoke(Result.success(Unit)) }
                    .onFailure {
                        when (val error = it) {
                            is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                    callback.invoke(Result.failure(error))
                                    return
                                }
                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                    true
                                ) { result ->
                                    result.onSuccess {
                                        repository.downloadExercise(it, userId, templateFirebaseId, callback)
                                    }.onFailure {
                                        callback.invoke(Result.failure(it))
                                    }
                                }
                                return
                            }

                            else -> {
                                callback.invoke(Result.failure(error))
                                return
                            }
                        }
                    }
            }

            else -> {
                // Any other throwable, including other IO errors, becomes
                // NetworkServiceError.Failure wrapping it.
                kotlin.Result.failure<Unit>(
                    NetworkServiceError.Failure(
                        t
                    )
                )
                    .onSuccess { callback.invoke(Result.success(Unit)) }
                    .onFailure {
                        // The generic failure uses the same type check, so it is refreshed only if
                        // it is an Unauthorized or InvalidResponse instance.
                        when (val error = it) {
                            is AuthenticationError.Unauthorized, is NetworkServiceError.InvalidResponse -> {
                                if (error is NetworkServiceError.InvalidResponse && error.httpCode != 401 && error.httpCode !in 500..599) {
                                    callback.invoke(Result.failure(error))
                                    return
                                }
                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                    true
                                ) { result ->
                                    result.onSuccess {
                                        repository.downloadExercise(it, userId, templateFirebaseId, callback)
                                    }.onFailure {
                                        callback.invoke(Result.failure(it))
                                    }
                                }
                                return
                            }

                            else -> {
                                callback.invoke(Result.failure(error))
                                return
                            }
                        }
                    }
            }
        }
    }
}
