/*
 * Turns the Retrofit reply to an exercise-tag request into a Result for the caller's callback, or
 * into a token refresh followed by a retry. Both onResponse and onFailure map each outcome to a
 * typed error and test it with shouldRefresh. When the error qualifies, a TagsTokenRefreshHandler
 * is built from this object's constructor values and passed to
 * FirebaseAuthenticationDataSource.refreshToken, and the callback is not called here. Otherwise
 * the callback gets the result directly. Each branch yields either the handler or null, and the
 * refresh runs only for a non-null handler.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseTag
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callRef, repository and token are not read here; they are handed unchanged to every
 * TagsTokenRefreshHandler this class builds.
 */
class DefaultExerciseRepositoryTagsCallback(
    private val callback: (Result<ExerciseTag>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseTag>>,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : Callback<ExerciseTag> {
    override fun onResponse(call: Call<ExerciseTag>, response: Response<ExerciseTag>) {
        // The status comes from the raw HTTP response, so it is known even when there is no parsed
        // body.
        val errorCode = response.raw().code
        // The body is read only for successful replies, so a non-null body also means the status
        // was 2xx.
        val body = if(response.isSuccessful) response.body() else null
        val retry = when {
            // Covers a Unit result type, where a 2xx reply carries no body to read and success is
            // built from the status alone.
            ExerciseTag::class == Unit::class && 200 <= errorCode && errorCode <= 299 -> {
                val result = Result.success(Unit as ExerciseTag)
                result.onSuccess {
                    callback(result)
                }
                // A success result has no exception, so this yields null and no refresh follows.
                result.exceptionOrNull()?.let {
                    if(shouldRefresh(it))
                        TagsTokenRefreshHandler(callback, callRef, it, repository, token)
                    else {
                        callback(Result.failure(it))
                        null
                    }
                }
            }
            // A 2xx reply with a body goes straight to the callback; as above, exceptionOrNull is
            // null, so retry stays null.
            body != null && 200 <= errorCode && errorCode <= 299->
            Result.success(body).let {
                it.onSuccess { exercise -> callback(Result.success(exercise))}
                it.exceptionOrNull()?.let { error ->
                    if(shouldRefresh(error))
                        TagsTokenRefreshHandler(callback, callRef, error, repository, token)
                    else {
                        callback(Result.failure(error))
                        null
                    }
                }
            }
            // A 408 is reported as a connection timeout with no cause attached, unlike the
            // SocketTimeoutException case in onFailure.
            errorCode == 408 -> {
                Result.failure<ExerciseTag>(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                ).let {
                    val error = it.exceptionOrNull() ?: return@let null
                    if(shouldRefresh(error))
                        TagsTokenRefreshHandler(callback, callRef, error, repository, token)
                    else {
                        callback(it)
                        null
                    }
                }
            }
            // Unauthorized passes shouldRefresh, so a 401 never reaches the callback here. It
            // becomes a refresh handler, and refreshToken is called below.
            errorCode == 401 -> Result.failure<ExerciseTag>(
                AuthenticationError.Unauthorized
            ).let {
                val error = it.exceptionOrNull() ?: return@let null
                if(shouldRefresh(error))
                    TagsTokenRefreshHandler(callback, callRef, error, repository, token)
                else {
                    callback(it)
                    null
                }
            }
            else -> {
                // For any other status, the error body is read as a string and parsed as JSON to
                // pull out its "message" field.
                val error = response.errorBody()?.string()
                var json : JsonElement? = null
                val message = try {
                    json = JsonParser.parseString(error)
                    json?.asJsonObject?.get("message")?.asString
                }
                catch (e: Throwable) { Firebase.crashlytics.recordException(e); json = null; null }

                when {
                    // The 5xx check comes before the message checks, so a server error is reported
                    // as ServerError whatever its body says.
                    500 <= errorCode && errorCode <= 599 -> {
                        val result = Result.failure<ExerciseTag>(
                            NetworkServiceError.ServerError(error, message)
                        )
                        result.exceptionOrNull()?.let {
                            if(shouldRefresh(it)) {
                                TagsTokenRefreshHandler(callback, callRef, it, repository, token)
                            }
                            else {
                                callback(Result.failure(it))
                                return@let null
                            }
                        }
                    }
                    // With no message, the error keeps the status, the raw body and any parsed
                    // JSON. For example, a 404 whose body is not a JSON object gives
                    // InvalidResponse(404, body, json, null), and that error triggers a refresh
                    // only if its code is 401.
                    message == null -> Result.failure<ExerciseTag>(
                        NetworkServiceError.InvalidResponse(errorCode, error, json, null)
                    ).let {
                        val message = it.exceptionOrNull() ?: return@let null
                        if(shouldRefresh(message))
                            TagsTokenRefreshHandler(callback, callRef, message, repository, token)
                        else {
                            callback(Result.failure(message))
                            null
                        }
                    }
                    // A message that starts with ErrorMessage.UNAUTHORIZED's raw value, compared
                    // without case, is treated like a 401, so it triggers a refresh even under
                    // another status.
                    message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                        Result.failure<ExerciseTag>(AuthenticationError.Unauthorized).let {
                            val failure = it.exceptionOrNull() ?: return@let null
                            if(shouldRefresh(failure))
                                TagsTokenRefreshHandler(callback, callRef, failure, repository, token)
                            else {
                                callback(Result.failure(failure))
                                null
                            }
                        }
                    else -> Result.failure<ExerciseTag>(
                        NetworkServiceError.InvalidResponse(errorCode, error, json, message)
                    ).let {
                        val failure = it.exceptionOrNull() ?: return@let null
                        if(shouldRefresh(failure))
                            TagsTokenRefreshHandler(callback, callRef, failure, repository, token)
                        else {
                            callback(Result.failure(failure))
                            null
                        }
                    }
                }
            }
        }

        // The data source is looked up only when a refresh is needed. The handler carries the
        // original callback, so the caller's result comes from that path.
        if(retry != null) {
            val authenticationDataSource: FirebaseAuthenticationDataSource =
                getInjected(FirebaseAuthenticationDataSource::class)
            authenticationDataSource.refreshToken(true, retry)
        }
    }

    /**
     * Called for transport failures with no HTTP response. The exception type picks the
     * ConnectionFailure kind, and the throwable is kept as the cause.
     */
    override fun onFailure(call: Call<ExerciseTag>, t: Throwable) {
        val retry = when(t) {
            is UnknownHostException ->
                Result.failure<ExerciseTag>(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )
                ).let {
                    val error = it.exceptionOrNull() ?: return@let null
                    if(shouldRefresh(error))
                        TagsTokenRefreshHandler(callback, callRef, error, repository, token)
                    else {
                        callback(it)
                        null
                    }
                }
            is SocketTimeoutException ->
                Result.failure<ExerciseTag>(
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                )
            ).let {
                    val error = it.exceptionOrNull() ?: return@let null
                    if(shouldRefresh(error))
                        TagsTokenRefreshHandler(callback, callRef, error, repository, token)
                    else {
                        callback(it)
                        null
                    }
                }
            else ->
            Result.failure<ExerciseTag>(NetworkServiceError.Failure(t)).let {
                    val error = it.exceptionOrNull() ?: return@let null
                if(shouldRefresh(error))
                    TagsTokenRefreshHandler(callback, callRef, error, repository, token)
                else {
                    callback(it)
                    null
                }
                }
        }
        // Same refresh step as in onResponse, reached only if shouldRefresh accepted the wrapped
        // error.
        if(retry != null) {
            val authenticationDataSource: FirebaseAuthenticationDataSource =
                getInjected(FirebaseAuthenticationDataSource::class)
            authenticationDataSource.refreshToken(true, retry)
        }
    }

    // Errors after which the token is refreshed and the call retried.
    private fun shouldRefresh(it: Throwable): Boolean =
        it is AuthenticationError.Unauthorized ||
                (it is NetworkServiceError.InvalidResponse &&
                        (it.httpCode == 401 || it.httpCode in 500 .. 599))
}
