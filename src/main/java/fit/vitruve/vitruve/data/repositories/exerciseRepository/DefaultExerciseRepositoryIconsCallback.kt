/*
 * Turns the outcome of a Retrofit icons request into a Result for the caller's callback.
 * onResponse sorts a reply by HTTP status code and, for the remaining error codes, by the
 * "message" field of a JSON error body. onFailure maps transport exceptions to connection or
 * generic failures. Each outcome goes through a local onReceiveResult helper, which forwards
 * successes as they are. For an Unauthorized error, or an InvalidResponse carrying 401 or a 5xx
 * code, the helper forces a token refresh through the injected FirebaseAuthenticationDataSource
 * and calls repository.icons again with the fresh token and the same page and limit, handing that
 * retry's outcome to the callback; every other error reaches the callback unchanged.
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
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import kotlin.jvm.internal.Ref

/**
 * Retrofit callback for the icons request. Unauthorized and server errors force a token
 * refresh before the result is delivered.
 */
class DefaultExerciseRepositoryIconsCallback(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseIconDto>>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int,
) : Callback<List<ExerciseIconDto>> {
    /**
     * Picks exactly one branch of the when below and hands its Result to onReceiveResult, so the
     * callback is reached once per response path, directly or after a refresh and retry.
     */
    override fun onResponse(
        call: Call<List<ExerciseIconDto>>,
        response: Response<List<ExerciseIconDto>>,
    ) {
        // The status comes from the raw OkHttp response, so it is available even when there is no
        // body; the ranges below are inclusive, e.g. 200 and 299 both count as success.
        val code: Int = response.raw().code
        // The body is read only for successful responses. A 2xx reply with no body, e.g. 204,
        // leaves this null and skips the success branch. In the else branch it has no error body
        // either, so its message stays null and it becomes an InvalidResponse with code 204.
        val body: List<ExerciseIconDto>? = if (response.isSuccessful) response.body() else null

        // Shared by every branch below. A success passes straight through, while an error either
        // triggers refresh-and-retry or is forwarded unchanged.
        fun onReceiveResult(result: Result<List<ExerciseIconDto>>) {
            // After forwarding a success, exceptionOrNull is null on the next line, so the
            // function returns without calling the callback a second time.
            if (result.isSuccess) callback(result)

            // From here on the result is a failure, so error is always non-null.
            val error: Throwable = result.exceptionOrNull() ?: return

            when {
                // && binds tighter than ||, so this reads: Unauthorized, or an InvalidResponse
                // whose httpCode is 401 or in 500..599. For example, InvalidResponse(404, …) skips
                // the refresh and falls to the else branch.
                error is AuthenticationError.Unauthorized ||
                        error is NetworkServiceError.InvalidResponse &&
                        (
                                error.httpCode == 401 ||
                                        error.httpCode in 500..599
                                )
                ,
                -> getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                    true,
                ) forceRefresh@{ refreshResult ->
                    if (refreshResult.isFailure) {
                        // The refresh error is passed on as it is; the !! holds because isFailure
                        // was just checked.
                        callback(
                            Result.failure(
                                exception = refreshResult.exceptionOrNull()!!,
                            ),
                        )

                        // Stops here so that no retry is attempted with a token that failed to
                        // refresh.
                        return@forceRefresh
                    }

                    // The retry needs the refreshed token. If the refresh succeeded but carried no
                    // token, the chain yields null and the run block reports MissingToken.
                    refreshResult
                        .getOrNull()
                        ?.token
                        ?.let { freshToken: String ->
                            repository.icons(
                                freshToken,
                                page,
                                limit,
                            ) { retryResult: Result<List<ExerciseIconDto>> ->
                                if (retryResult.isFailure) {
                                    // A failed retry is forwarded as it is and is not retried
                                    // again from this callback.
                                    callback(
                                        Result.failure(
                                            exception = retryResult.exceptionOrNull()!!,
                                        ),
                                    )

                                    return@icons
                                }

                                // A successful retry's list is delivered to the caller as the
                                // final result.
                                retryResult
                                    .getOrNull()
                                    ?.let { retryIcons: List<ExerciseIconDto> ->
                                        callback(
                                            Result.success(
                                                value = retryIcons,
                                            ),
                                        )

                                        return@icons
                                    }

                                // List and Unit are distinct classes, so this comparison holds,
                                // and a successful retry without a value is reported as
                                // JsonMapError.
                                if (List::class != Unit::class) {
                                    callback(
                                        Result.failure(
                                            exception = NetworkServiceError.JsonMapError,
                                        ),
                                    )

                                    return@icons
                                }

                                @Suppress("UNCHECKED_CAST")
                                fun onSuccess() = callback(
                                    Result.success(
                                        value = Unit as List<ExerciseIconDto>,
                                    ),
                                )

                                onSuccess()

                                return@icons
                            }
                        } ?: run {
                        // Reached when the refresh succeeded but its result or token was null.
                        callback(
                            Result.failure(
                                exception = NetworkServiceError.MissingToken,
                            ),
                        )
                    }
                }

                else -> callback(
                    Result.failure(exception = error),
                )
            }
        } // onReceiveResult

        when {
            // List::class is never Unit::class, so this branch does not match, and 2xx replies are
            // decided by the body check that follows.
            List::class == Unit::class &&
                    code in 200..299,
            -> onReceiveResult(
                Result.success(
                    value = Unit as List<ExerciseIconDto>,
                ),
            )

            // The normal success path: a 2xx code with a parsed list, which onReceiveResult
            // forwards without a refresh.
            body != null &&
                    code in 200..299,
            -> {
                onReceiveResult(
                    result = Result.success(
                        value = body,
                    ),
                )
            }

            // A 401 is classified before any error body is read and becomes Unauthorized, which
            // sends onReceiveResult into the refresh-and-retry path.
            code == 401 -> onReceiveResult(
                result = Result.failure(
                    exception = AuthenticationError.Unauthorized,
                ),
            )

            // A 408 becomes a timeout with no underlying exception, since there is no throwable on
            // this path. It is neither Unauthorized nor InvalidResponse, so it is forwarded
            // without a refresh.
            code == 408 -> onReceiveResult(
                result = Result.failure(
                    exception = NetworkServiceError.ConnectionError(
                        cause = ConnectionFailure.Timeout(null),
                    ),
                ),
            )

            else -> {
                // string() reads the whole error body, so it is read once here and reused for
                // every error built below.
                val errorRawBody: String? = response.errorBody()?.string()

                // Declared outside the try so the parsed element can be attached to
                // InvalidResponse later.
                var errorBodyJsonElement: JsonElement? = null

                // The message is extracted only when the body is a JSON object with a string
                // "message" member. A missing member gives null through the safe calls, while a
                // body that is not an object, or invalid JSON, throws and is caught.
                val errorBodyMessage: String? =
                    try {
                        // Assigned before the object access so that, on success, both the element
                        // and its message are available to the branches below.
                        errorBodyJsonElement = JsonParser.parseString(errorRawBody)
                        errorBodyJsonElement
                            ?.asJsonObject
                            ?.get("message")
                            ?.asString
                    } catch (throwable: Throwable) {
                        // Parse failures are recorded in Crashlytics and do not stop the response
                        // from being classified.
                        Firebase.crashlytics.recordException(throwable)
                        // Clears any partly useful element, e.g. a valid JSON array whose
                        // asJsonObject call threw, so InvalidResponse never carries a body that
                        // failed message extraction.
                        errorBodyJsonElement = null
                        null
                    }

                when {
                    // Checked before the message, so any 5xx becomes ServerError with the raw body
                    // and parsed message, whatever that message says.
                    code in 500..599,
                    -> onReceiveResult(
                        result = Result.failure(
                            exception = NetworkServiceError.ServerError(
                                errorRawBody,
                                errorBodyMessage,
                            ),
                        ),
                    )

                    // With no usable message, the error keeps the code, the raw text and any
                    // parsed element. For example, a 404 with {"error":"x"} gives
                    // InvalidResponse(404, raw, element, null).
                    errorBodyMessage == null,
                    -> onReceiveResult(
                        result = Result.failure(
                            exception = NetworkServiceError.InvalidResponse(
                                code,
                                errorRawBody,
                                errorBodyJsonElement,
                                null,
                            ),
                        ),
                    )

                    // A case-insensitive prefix match against ErrorMessage.UNAUTHORIZED.rawValue,
                    // so a non-401 code whose message starts with that value, in any letter case,
                    // is still treated as Unauthorized and triggers a refresh.
                    errorBodyMessage
                        .uppercase()
                        .startsWith(
                            ErrorMessage.UNAUTHORIZED.rawValue.uppercase(),
                        ),
                    ->
                        onReceiveResult(
                            result = Result.failure(
                                exception = AuthenticationError.Unauthorized,
                            ),
                        )

                    else -> onReceiveResult(
                        result = Result.failure(
                            exception = NetworkServiceError.InvalidResponse(
                                code,
                                errorRawBody,
                                errorBodyJsonElement,
                                errorBodyMessage,
                            ),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Called by Retrofit when no HTTP response arrived. The exception type selects the error, and
     * each branch repeats the same refresh-and-retry helper.
     */
    override fun onFailure(
        call: Call<List<ExerciseIconDto>>,
        t: Throwable,
    ) {
        // Branch order matters only for exception types listed here; anything not matched falls to
        // the generic Failure wrapper.
        when (t) {
            is UnknownHostException -> {
                // Same decision rules as the helper in onResponse. The refresh branch runs only if
                // the error is Unauthorized or a 401 or 5xx InvalidResponse.
                fun onReceiveResult(result: Result<List<ExerciseIconDto>>) {
                    if (result.isSuccess) callback(result)

                    val error: Throwable = result.exceptionOrNull() ?: return

                    when {
                        error is AuthenticationError.Unauthorized ||
                                error is NetworkServiceError.InvalidResponse &&
                                (
                                        error.httpCode == 401 ||
                                                error.httpCode in 500..599
                                        )
                        ,
                        -> getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            true,
                        ) forceRefresh@{ refreshTokenResult ->
                            when {
                                // A refresh failure ends the chain with that error; the !! holds
                                // because isFailure was checked.
                                refreshTokenResult.isFailure,
                                -> callback(
                                    Result.failure(
                                        exception = refreshTokenResult.exceptionOrNull()!!,
                                    ),
                                )

                                // The token is checked before the !! below, which can then rely on
                                // it. Result is immutable, so a second getOrNull returns the same
                                // value.
                                refreshTokenResult.getOrNull()?.token != null,
                                -> {
                                    // Retries the same page and limit with the fresh token, and
                                    // the retry's outcome is the final result for this call.
                                    refreshTokenResult.getOrNull()!!.token!!.let { freshToken: String ->
                                        repository.icons(
                                            freshToken,
                                            page,
                                            limit,
                                        ) { retryResult: Result<List<ExerciseIconDto>> ->
                                            if (retryResult.isFailure) {
                                                callback(
                                                    Result.failure(
                                                        exception = retryResult.exceptionOrNull()!!,
                                                    ),
                                                )

                                                return@icons
                                            }

                                            retryResult
                                                .getOrNull()
                                                ?.let { retryIcons: List<ExerciseIconDto> ->
                                                    callback(
                                                        Result.success(
                                                            value = retryIcons,
                                                        ),
                                                    )

                                                    return@icons
                                                }

                                            // Compares the Java classes instead of the Kotlin
                                            // classes. java.util.List and Unit still differ, so a
                                            // successful retry without a value gives JsonMapError
                                            // here too.
                                            if (List::class.java != Unit::class.java) {
                                                callback(
                                                    Result.failure(
                                                        exception = NetworkServiceError.JsonMapError,
                                                    ),
                                                )

                                                return@icons
                                            }

                                            @Suppress("UNCHECKED_CAST")
                                            fun onSuccess() =
                                                callback(
                                                    Result.success(
                                                        value = Unit as List<ExerciseIconDto>,
                                                    ),
                                                )

                                            onSuccess()

                                            return@icons
                                        }
                                    }
                                }

                                else -> callback(
                                    Result.failure(
                                        exception = NetworkServiceError.MissingToken,
                                    ),
                                )
                            }
                        }

                        else -> callback(
                            Result.failure(
                                exception = error,
                            ),
                        )
                    }
                }

                // An unresolved host is wrapped with its exception as the cause. Whether it
                // reaches the refresh path depends only on the type check in the helper above.
                onReceiveResult(
                    Result.failure(
                        exception = NetworkServiceError.ConnectionError(
                            cause = ConnectionFailure.CannotResolveHost(
                                t,
                            ),
                        ),
                    ),
                )
            }

            is SocketTimeoutException -> {
                // Same helper as the other branches, used for a socket timeout.
                fun onReceiveResult(result: Result<List<ExerciseIconDto>>) {
                    if (result.isSuccess) callback(result)

                    val error: Throwable = result.exceptionOrNull() ?: return

                    when {
                        error is AuthenticationError.Unauthorized ||
                                error is NetworkServiceError.InvalidResponse &&
                                (
                                        error.httpCode == 401 ||
                                                error.httpCode in 500..599
                                        )
                        ,
                        -> getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            true,
                        ) forceRefresh@{ refreshTokenResult ->
                            when {
                                refreshTokenResult.isFailure,
                                -> callback(
                                    Result.failure(
                                        exception = refreshTokenResult.exceptionOrNull()!!,
                                    ),
                                )

                                refreshTokenResult.getOrNull()?.token != null,
                                -> {
                                    refreshTokenResult.getOrNull()!!.token!!.let { freshToken: String ->
                                        repository.icons(
                                            freshToken,
                                            page,
                                            limit,
                                        ) { retryResult: Result<List<ExerciseIconDto>> ->
                                            if (retryResult.isFailure) {
                                                callback(
                                                    Result.failure(
                                                        exception = retryResult.exceptionOrNull()!!,
                                                    ),
                                                )

                                                return@icons
                                            }

                                            retryResult
                                                .getOrNull()
                                                ?.let { retryIcons: List<ExerciseIconDto> ->
                                                    callback(
                                                        Result.success(
                                                            value = retryIcons,
                                                        ),
                                                    )

                                                    return@icons
                                                }

                                            if (List::class != Unit::class) {
                                                callback(
                                                    Result.failure(
                                                        exception = NetworkServiceError.JsonMapError,
                                                    ),
                                                )

                                                return@icons
                                            }

                                            @Suppress("UNCHECKED_CAST")
                                            fun onSuccess() =
                                                callback(
                                                    Result.success(
                                                        value = Unit as List<ExerciseIconDto>,
                                                    ),
                                                )

                                            onSuccess()

                                            return@icons
                                        }
                                    }
                                }

                                else -> callback(
                                    Result.failure(
                                        exception = NetworkServiceError.MissingToken,
                                    ),
                                )
                            }
                        }

                        else -> callback(
                            Result.failure(
                                exception = error,
                            ),
                        )
                    }
                }

                // Unlike the 408 branch in onResponse, the timeout here keeps the thrown exception
                // as its cause.
                onReceiveResult(
                    Result.failure(
                        exception = NetworkServiceError.ConnectionError(
                            cause = ConnectionFailure.Timeout(
                                t,
                            ),
                        ),
                    ),
                )
            }

            else -> {
                // Helper for any other transport failure, using the same refresh-and-retry rules.
                fun onReceiveResult(result: Result<List<ExerciseIconDto>>) {
                    if (result.isSuccess) callback(result)

                    val error: Throwable = result.exceptionOrNull() ?: return

                    when {
                        error is AuthenticationError.Unauthorized ||
                                error is NetworkServiceError.InvalidResponse &&
                                (
                                        error.httpCode == 401 ||
                                                error.httpCode in 500..599
                                        )
                        ,
                        -> getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                            true,
                        ) forceRefresh@{
                            // it is the refresh result. On failure its error is forwarded, and the
                            // labelled return skips the retry.
                            if (it.isFailure) {
                                callback(
                                    Result.failure(
                                        exception = it.exceptionOrNull()!!,
                                    ),
                                )

                                return@forceRefresh
                            }

                            // With no token, the elvis after the let sends MissingToken; otherwise
                            // icons is called again with the original page and limit.
                            it
                                .getOrNull()
                                ?.token
                                ?.let { freshToken: String ->
                                    repository.icons(
                                        freshToken,
                                        page,
                                        limit,
                                    ) blockTag@{ retryResult ->
                                        if (retryResult.isFailure) {
                                            callback(
                                                Result.failure(
                                                    exception = retryResult.exceptionOrNull()!!,
                                                ),
                                            )

                                            return@blockTag
                                        }

                                        retryResult
                                            .getOrNull()
                                            ?.let { retryIcons: List<ExerciseIconDto> ->
                                                callback(
                                                    Result.success(
                                                        value = retryIcons,
                                                    ),
                                                )

                                                return@blockTag
                                            }

                                        if (List::class != Unit::class) {
                                            callback(
                                                Result.failure(
                                                    exception = NetworkServiceError.JsonMapError,
                                                ),
                                            )

                                            return@blockTag
                                        }

                                        // Written inline rather than through a local onSuccess
                                        // function, so the unchecked cast has no @Suppress here.
                                        callback(
                                            Result.success(
                                                value = Unit as List<ExerciseIconDto>,
                                            ),
                                        )

                                        return@blockTag
                                    }
                                } ?: callback(
                                Result.failure(
                                    exception = NetworkServiceError.MissingToken,
                                ),
                            )
                        }

                        else -> callback(
                            Result.failure(
                                exception = error,
                            ),
                        )
                    }
                }

                // Every other throwable is wrapped unchanged in NetworkServiceError.Failure and
                // then goes through the helper's type check.
                onReceiveResult(
                    Result.failure(
                        exception = NetworkServiceError.Failure(
                            t,
                        ),
                    ),
                )
            }
        }
    }
}
