/*
 * Turns the outcome of a Retrofit call that edits a custom exercise into a Result for the caller's
 * callback. Each response and transport failure is mapped to a success or a typed error, and every
 * one passes through handleResult. Unauthorized errors, and invalid responses with code 401 or
 * 5xx, lead to a forced token refresh. After the refresh, a clone of the call held in callRef is
 * enqueued with this same callback, so the retried outcome goes through the same mapping. The
 * hasRetried flag is the only state and limits each instance to one refresh.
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
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateCustomExerciseDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class EditCustomExerciseRetryCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto,
) : Callback<ExerciseDto> {
    /**
     * Set before the refresh starts. Because the retry reuses this instance, a second auth failure
     * finds it true and is reported instead of refreshed again.
     */
    private var hasRetried = false

    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        val httpCode = response.raw().code
        // The body is read only for successful responses. For the others, the payload comes from
        // errorBody below.
        val body = if (response.isSuccessful) response.body() else null

        if (ExerciseDto::class == Unit::class && httpCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            handleResult(Result.success(Unit) as Result<ExerciseDto>)
        } else if (body != null && httpCode in 200..299) {
            handleResult(Result.success(body))
        } else if (httpCode == 401) {
            handleResult(Result.failure(AuthenticationError.Unauthorized))
        } else if (httpCode == 408) {
            handleResult(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
        } else {
            // The error body can be read only once, so its text is kept and reused for parsing and
            // for the error values.
            val errorBody = response.errorBody()?.string()
            var errorJsonElement: JsonElement? = null
            var errorJsonString: String? = null

            // A parse failure is recorded to Crashlytics and leaves both values null. This happens
            // with a non-JSON body, a non-object root or a non-string message. Such a response
            // then becomes InvalidResponse without a message.
            runCatching {
                errorJsonElement = JsonParser.parseString(errorBody)
                errorJsonString = errorJsonElement?.asJsonObject?.get("message")?.asString
            }.onFailure {
                Firebase.crashlytics.recordException(it)
                errorJsonElement = null
                errorJsonString = null
            }

            // 5xx is checked first, so a server error keeps its body and message even when the
            // message would match a case below.
            if (httpCode in 500..599) {
                handleResult(Result.failure(NetworkServiceError.ServerError(errorBody, errorJsonString)))
            } else if (errorJsonString == null) {
                handleResult(Result.failure(NetworkServiceError.InvalidResponse(httpCode, errorBody, errorJsonElement, null)))
            } else if (errorJsonString!!.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))) {
                handleResult(Result.failure(AuthenticationError.Unauthorized))
            } else {
                // Only the message is upper-cased here, and the raw values are compared as they
                // stand. A case therefore matches only when its raw value is upper case.
                val updateCustomExerciseError = when (errorJsonString!!.uppercase(Locale.ROOT)) {
                    ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                    else -> null
                }

                // Unrecognised messages reach the caller inside InvalidResponse, together with the
                // code and body.
                if (updateCustomExerciseError != null) {
                    handleResult(Result.failure(updateCustomExerciseError))
                } else {
                    handleResult(Result.failure(NetworkServiceError.InvalidResponse(httpCode, errorBody, errorJsonElement, errorJsonString)))
                }
            }
        }
    }

    /**
     * Host resolution failures and timeouts get their own connection cases. Any other throwable is
     * wrapped whole.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                handleResult(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
            }
            is SocketTimeoutException -> {
                handleResult(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
            }
            else -> {
                handleResult(Result.failure(NetworkServiceError.Failure(t)))
            }
        }
    }

    // Passes successes on; authentication and server errors trigger a forced token refresh first.
    private fun handleResult(result: Result<ExerciseDto>) {
        result.onSuccess { callback(Result.success(it)) }
        // Successes end here, and only failures continue to the refresh decision.
        val error = result.exceptionOrNull() ?: return

        // A 401 response becomes AuthenticationError.Unauthorized and leads to a refresh. A 404
        // with an unknown message becomes InvalidResponse with code 404 and goes straight to the
        // caller.
        val shouldRefreshToken = error is AuthenticationError.Unauthorized ||
            (error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599))

        if (shouldRefreshToken) {
            refreshTokenAndRetry(error)
        } else {
            callback(Result.failure(error))
        }
    }

    private fun refreshTokenAndRetry(error: Throwable) {
        if (hasRetried) {
            callback(Result.failure(error))
            return
        }
        hasRetried = true
        val authenticationDataSource = getInjected(FirebaseAuthenticationDataSource::class)
        authenticationDataSource.refreshToken(true) { refreshResult ->
            if (refreshResult.isSuccess) {
                // A Retrofit Call can run only once, so the retry enqueues a clone. Passing this
                // callback sends the retried response through the same mapping; a second auth
                // failure goes to the caller.
                callRef.element?.clone()?.enqueue(this)
            } else {
                // If the refresh fails, the caller gets the original request error, not the
                // refresh error.
                callback(Result.failure(error))
            }
        }
    }
}
