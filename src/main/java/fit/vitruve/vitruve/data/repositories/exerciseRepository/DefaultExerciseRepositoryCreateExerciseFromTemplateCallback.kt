/*
 * Turns the outcome of one create-exercise-from-template request into a Result<ExerciseDto>
 * delivered through a caller-supplied function. onResponse classifies by HTTP status and, for the
 * remaining codes, by the JSON "message" in the error body, while onFailure classifies transport
 * exceptions by their type. Every branch builds a Result, then either hands it to callback or, for
 * qualifying auth errors, asks FirebaseAuthenticationDataSource for a forced token refresh through
 * a CreateExerciseFromTemplateTokenHandler. The constructor values, including the shared callRef,
 * are kept only so they can be passed unchanged to that handler. Each call to onResponse or
 * onFailure ends in exactly one of those two actions.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback that turns a create-from-template response into a Result for callback. Each
 * outcome either reaches callback directly or, when the error is Unauthorized or an
 * InvalidResponse with a 401 or 5xx code, goes to a forced token refresh whose handler gets
 * everything needed to send the same request again.
 */
class DefaultExerciseRepositoryCreateExerciseFromTemplateCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val userId: String,
    private val newExerciseFromTemplateDto: NewExerciseFromTemplateDto
) : Callback<ExerciseDto> {

    /**
     * Branch order matters: a 2xx with a body wins first, then 401 and 408, and any other code,
     * including a 2xx with no body, ends in the error-body parsing below.
     */
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // Status of the underlying OkHttp response, which every branch below keys on. For a 404,
        // for example, isSuccessful is false, so body stays null and only this code and
        // errorBody() are used.
        val statusCode = response.raw().code
        // The body is read only for successful responses; error payloads are read from errorBody()
        // instead.
        val body = if (response.isSuccessful) response.body() else null

        // Every branch repeats one pattern: build a Result, send a success straight to callback,
        // and put a failure through the same refresh check. So a single response triggers either
        // callback or refreshToken, never both.
        when {
            // Matches only when ExerciseDto's class is Unit's own class; in that case any 2xx
            // counts as success without the body being looked at.
            ExerciseDto::class.java == Unit::class.java && statusCode in 200..299 -> {
                // The cast is reached only under the class check above, and the Unit value itself
                // becomes the success payload.
                val result = Result.success(Unit as ExerciseDto)
                // On success only onSuccess fires, so the exceptionOrNull block below never runs
                // here.
                result.onSuccess { callback(result) }
                result.exceptionOrNull()?.let { error ->
                    if (error is AuthenticationError.Unauthorized ||
                        (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..<600))
                    ) {
                        // The data source is looked up from the injector only when a refresh is
                        // actually needed, not held as a field of this callback.
                        val authDataSource: FirebaseAuthenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                        // The handler receives the classified error together with the original
                        // token, userId and request DTO, so this callback has no further work once
                        // refreshToken is called.
                        authDataSource.refreshToken(true, CreateExerciseFromTemplateTokenHandler(
                            callback,
                            callRef,
                            error,
                            repository,
                            token,
                            userId,
                            newExerciseFromTemplateDto
                        ))
                    } else callback(Result.failure(error))
                }
            }

            // A 2xx whose body is null does not match here and falls through to the else branch.
            body != null && statusCode in 200..299 -> {
                // The deserialized body is passed through untouched; no field of the DTO is
                // checked before delivery.
                val result = Result.success(body)
                // A 2xx with a body is delivered at once and never reaches the refresh check.
                result.onSuccess { callback(result) }
                result.exceptionOrNull()?.let { error ->
                    if (error is AuthenticationError.Unauthorized ||
                        (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..<600))
                    ) {
                        val authDataSource: FirebaseAuthenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                        authDataSource.refreshToken(true, CreateExerciseFromTemplateTokenHandler(
                            callback,
                            callRef,
                            error,
                            repository,
                            token,
                            userId,
                            newExerciseFromTemplateDto
                        ))
                    } else callback(Result.failure(error))
                }
            }

            // A plain 401 is reported as Unauthorized, so it always takes the token-refresh path
            // rather than going straight to callback.
            statusCode == 401 -> {
                // The error body of a 401 is never read, so any server message that came with it
                // is discarded before the refresh.
                val result = Result.failure<ExerciseDto>(AuthenticationError.Unauthorized)
                // Always a failure here, so this onSuccess never fires and the refresh check
                // decides the outcome.
                result.onSuccess { callback(result) }
                result.exceptionOrNull()?.let { error ->
                    if (error is AuthenticationError.Unauthorized ||
                        (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..<600))
                    ) {
                        // For a plain 401 the handler receives AuthenticationError.Unauthorized as
                        // its error, whatever the server's body said.
                        val authDataSource: FirebaseAuthenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                        authDataSource.refreshToken(true, CreateExerciseFromTemplateTokenHandler(
                            callback,
                            callRef,
                            error,
                            repository,
                            token,
                            userId,
                            newExerciseFromTemplateDto
                        ))
                    } else callback(Result.failure(error))
                }
            }

            // A 408 is reported like a socket timeout, but with a null cause because no exception
            // was thrown.
            statusCode == 408 -> {
                val result = Result.failure<ExerciseDto>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                result.onSuccess { callback(result) }
                result.exceptionOrNull()?.let { error ->
                    if (error is AuthenticationError.Unauthorized ||
                        (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..<600))
                    ) {
                        val authDataSource: FirebaseAuthenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                        authDataSource.refreshToken(true, CreateExerciseFromTemplateTokenHandler(
                            callback,
                            callRef,
                            error,
                            repository,
                            token,
                            userId,
                            newExerciseFromTemplateDto
                        ))
                    } else callback(Result.failure(error))
                }
            }

            else -> {
                // string() reads the error body once, so the text is kept and used both for
                // parsing and as the raw payload in the error.
                val errorBodyString = response.errorBody()?.string()
                // Declared without a value because both the try and the catch assign it. A body
                // that parses but is not an object, such as "[1]", makes asJsonObject throw, and
                // the catch then resets this to null, so the parsed array is not passed on.
                var errorElement: JsonElement?
                val errorMessage = try {
                    // Any parse failure, or a body that is not a JSON object, is recorded to
                    // Crashlytics and leaves both errorElement and errorMessage null.
                    errorElement = JsonParser.parseString(errorBodyString)
                    // Only a top-level "message" string counts. A missing key gives null without
                    // throwing.
                    errorElement?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    // A 2xx with no body also ends up here. Retrofit's errorBody() is null for a
                    // successful response, so errorBodyString is null, and parsing null throws, so
                    // that exception is what gets recorded.
                    Firebase.crashlytics.recordException(e)
                    // This reset matters because errorElement may already hold a parsed value when
                    // the exception came later, from asJsonObject or asString.
                    errorElement = null
                    null
                }

                // Checked before the message, so every 5xx becomes ServerError whatever its body
                // says.
                if (statusCode in 500..<600) {
                    // For example, a 503 whose body is {"message":"down"} gives ServerError with
                    // the raw text and "down". A 503 with an empty body parses to JSON null,
                    // asJsonObject throws, and the text is kept with a null message.
                    val result = Result.failure<ExerciseDto>(NetworkServiceError.ServerError(errorBodyString, errorMessage))
                    result.onSuccess { callback(result) }
                    result.exceptionOrNull()?.let { error ->
                        if (error is AuthenticationError.Unauthorized ||
                            (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..<600))
                        ) {
                            val authDataSource: FirebaseAuthenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            authDataSource.refreshToken(true, CreateExerciseFromTemplateTokenHandler(
                                callback,
                                callRef,
                                error,
                                repository,
                                token,
                                userId,
                                newExerciseFromTemplateDto
                            ))
                        } else callback(Result.failure(error))
                    }
                } else if (errorMessage == null) {
                    // No usable message: the status, raw text and parsed element, if any, are
                    // passed on so callers can still inspect them.
                    val result = Result.failure<ExerciseDto>(
                        NetworkServiceError.InvalidResponse(
                            statusCode,
                            errorBodyString,
                            errorElement,
                            null
                        )
                    )
                    // Because 401 and every 5xx were taken earlier, statusCode here is some other
                    // code, such as 400 or 404. A bodiless 204 also lands here, with null text, a
                    // null element and a null message.
                    result.onSuccess { callback(result) }
                    result.exceptionOrNull()?.let { error ->
                        if (error is AuthenticationError.Unauthorized ||
                            (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..<600))
                        ) {
                            // The injector is touched only when the check passes, so a bodiless
                            // 2xx or a plain 4xx that fails the check never resolves the data
                            // source.
                            val authDataSource: FirebaseAuthenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            authDataSource.refreshToken(true, CreateExerciseFromTemplateTokenHandler(
                                callback,
                                callRef,
                                error,
                                repository,
                                token,
                                userId,
                                newExerciseFromTemplateDto
                            ))
                        } else callback(Result.failure(error))
                    }
                } else if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                    // Both sides are uppercased, so the prefix match ignores case and allows
                    // trailing text. This check runs before the create-error mapping, so such a
                    // message counts as Unauthorized whatever the status, for example a 403.
                    val result = Result.failure<ExerciseDto>(AuthenticationError.Unauthorized)
                    result.onSuccess { callback(result) }
                    result.exceptionOrNull()?.let { error ->
                        if (error is AuthenticationError.Unauthorized ||
                            (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..<600))
                        ) {
                            // Unauthorized always satisfies the first clause of the check above,
                            // so every message that matches the prefix ends in a forced refresh
                            // rather than in callback.
                            val authDataSource: FirebaseAuthenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                            authDataSource.refreshToken(true, CreateExerciseFromTemplateTokenHandler(
                                callback,
                                callRef,
                                error,
                                repository,
                                token,
                                userId,
                                newExerciseFromTemplateDto
                            ))
                        } else callback(Result.failure(error))
                    }
                } else {
                    // Only the message is uppercased, so these cases match only when each rawValue
                    // is itself stored in uppercase.
                    val createExerciseError: Throwable? = when (errorMessage.uppercase()) {
                        // Unlike the Unauthorized prefix check, these are whole-string matches. A
                        // message with extra text after a known value falls to the else and yields
                        // null.
                        ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields

                        ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser

                        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount

                        else -> null
                    }
                    // A message outside this set keeps its text in InvalidResponse below instead
                    // of being dropped.
                    if (createExerciseError != null) {
                        // A recognised message becomes one of the CreateExerciseError values. The
                        // status code, raw text and parsed element are not carried into it.
                        val result = Result.failure<ExerciseDto>(createExerciseError)
                        result.onSuccess { callback(result) }
                        result.exceptionOrNull()?.let { error ->
                            if (error is AuthenticationError.Unauthorized ||
                                (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..<600))
                            ) {
                                val authDataSource: FirebaseAuthenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                                authDataSource.refreshToken(true, CreateExerciseFromTemplateTokenHandler(
                                    callback,
                                    callRef,
                                    error,
                                    repository,
                                    token,
                                    userId,
                                    newExerciseFromTemplateDto
                                ))
                            } else callback(Result.failure(error))
                        }
                    } else {
                        // Differs from the earlier InvalidResponse only in its last argument,
                        // which here is the non-null message. Callers can therefore tell an
                        // unrecognised message apart from a body that had none.
                        val result = Result.failure<ExerciseDto>(
                            NetworkServiceError.InvalidResponse(
                                statusCode,
                                errorBodyString,
                                errorElement,
                                errorMessage
                            )
                        )
                        result.onSuccess { callback(result) }
                        result.exceptionOrNull()?.let { error ->
                            if (error is AuthenticationError.Unauthorized ||
                                (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..<600))
                            ) {
                                val authDataSource: FirebaseAuthenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                                authDataSource.refreshToken(true, CreateExerciseFromTemplateTokenHandler(
                                    callback,
                                    callRef,
                                    error,
                                    repository,
                                    token,
                                    userId,
                                    newExerciseFromTemplateDto
                                ))
                            } else callback(Result.failure(error))
                        }
                    }
                }
            }
        }
    }

    /**
     * Transport failures with no HTTP response. UnknownHostException and SocketTimeoutException
     * get their own types, and everything else is wrapped as a generic Failure.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // No status code exists on this path, so only the exception's type decides the error. The
        // first two types are unrelated subclasses of IOException, so the order of their checks
        // does not change the outcome.
        when (t) {
            is UnknownHostException -> {
                // The original exception is kept as the cause so the host-resolution error stays
                // visible.
                val result = Result.failure<ExerciseDto>(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
                // The cause is the thrown UnknownHostException itself, so callers inspecting
                // ConnectionFailure can still reach the host name in its message.
                result.onSuccess { callback(result) }
                result.exceptionOrNull()?.let { error ->
                    if (error is AuthenticationError.Unauthorized ||
                        (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..<600))
                    ) {
                        val authDataSource: FirebaseAuthenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                        authDataSource.refreshToken(true, CreateExerciseFromTemplateTokenHandler(
                            callback,
                            callRef,
                            error,
                            repository,
                            token,
                            userId,
                            newExerciseFromTemplateDto
                        ))
                    } else callback(Result.failure(error))
                }
            }

            is SocketTimeoutException -> {
                // Unlike the 408 branch, the thrown exception is kept as the cause of the Timeout,
                // so the two timeout sources can be told apart by a null or non-null cause.
                val result = Result.failure<ExerciseDto>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
                result.onSuccess { callback(result) }
                result.exceptionOrNull()?.let { error ->
                    if (error is AuthenticationError.Unauthorized ||
                        (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..<600))
                    ) {
                        val authDataSource: FirebaseAuthenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                        authDataSource.refreshToken(true, CreateExerciseFromTemplateTokenHandler(
                            callback,
                            callRef,
                            error,
                            repository,
                            token,
                            userId,
                            newExerciseFromTemplateDto
                        ))
                    } else callback(Result.failure(error))
                }
            }

            else -> {
                // Catch-all, so every throwable Retrofit reports still ends in a Result.
                val result = Result.failure<ExerciseDto>(NetworkServiceError.Failure(t))
                // For example, a ConnectException from a refused connection is neither of the
                // types above, so it is wrapped here with the original throwable.
                result.onSuccess { callback(result) }
                result.exceptionOrNull()?.let { error ->
                    if (error is AuthenticationError.Unauthorized ||
                        (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..<600))
                    ) {
                        val authDataSource: FirebaseAuthenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
                        // The same seven values are passed to the handler on every path in this
                        // class, so a refresh started from onFailure looks the same to it as one
                        // started from onResponse, apart from the error.
                        authDataSource.refreshToken(true, CreateExerciseFromTemplateTokenHandler(
                            callback,
                            callRef,
                            error,
                            repository,
                            token,
                            userId,
                            newExerciseFromTemplateDto
                        ))
                    } else callback(Result.failure(error))
                }
            }
        }
    }
}
