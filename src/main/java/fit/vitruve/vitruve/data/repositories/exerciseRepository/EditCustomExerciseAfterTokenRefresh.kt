/*
 * Finishes a custom exercise edit that is waiting on a Firebase token refresh. When the refresh
 * succeeds, the new token is registered, the edit request is rebuilt with it as a bearer token and
 * sent only after both the device network check and the backend availability check pass. The HTTP
 * result is turned into a single Result for the callback. When the refresh fails, the edit's
 * original error is passed on instead. The rebuilt request is written into the shared call
 * reference.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateCustomExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the result of a Firebase token refresh: on success the refreshed token is
 * registered and the custom exercise edit is sent again, on failure the original error
 * is passed to the callback.
 */
private class EditCustomExerciseAfterTokenRefresh(
    private val callback: (result: Result<ExerciseDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto
) : (Result<String>) -> Unit {

    /**
     * Each branch of this method reports through callback. A failed refresh skips onSuccess and is
     * reported at the end. A synchronous throw while setting up the retry is reported by the
     * catch. Only the response handlers report for a request that was actually sent.
     */
    override fun invoke(result: Result<String>) {
        try {
            result
                .onSuccess { firebaseToken ->
                    registerSingleton(FirebaseToken::class) { FirebaseToken(token = firebaseToken) }

                    // This only builds the Retrofit call. Nothing is sent until enqueue runs, and
                    // it runs only when both availability checks below pass.
                    val callWithNewToken = repository.exerciseServiceDataSource.editCustomExercise(
                        BearerToken(firebaseToken).toString(),
                        exerciseId,
                        updateCustomExerciseDto
                    )

                    // The two gates give different failures: no device network gives
                    // NetworkUnavailable, and a backend reported as unavailable gives
                    // BackendServerUnreachable.
                    if (NetworkUtils().isNetworkAvailable()) {
                        getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                            if (isAvailable) callWithNewToken.enqueue(
                                object : Callback<ExerciseDto> {
                                    override fun onResponse(
                                        call: Call<ExerciseDto>,
                                        response: Response<ExerciseDto>
                                    ) {
                                        // A body is used only when Retrofit marks the response
                                        // successful. A 2xx response with a null body, such as an
                                        // empty 204, falls through to the error mapping and ends
                                        // up as InvalidResponse.
                                        val statusCode = response.code()
                                        val successfulBody =
                                            if (response.isSuccessful) response.body() else null
                                        if (successfulBody != null && statusCode in 200..299) {
                                            callback(Result.success(successfulBody))
                                        } else {
                                            // A 401 or 408 is mapped straight from the status
                                            // code, without reading the error body.
                                            val finalResult: Result<ExerciseDto> = when (statusCode) {
                                                401 -> Result.failure(AuthenticationError.Unauthorized)
                                                408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))

                                                else -> {
                                                    // The error body stream is read once here. The same
                                                    // string is reused for every error built below.
                                                    val errorBody = response.errorBody()?.string()
                                                    var jsonObj: JsonElement? = null
                                                    // Any failure is caught, recorded to Crashlytics,
                                                    // and leaves both jsonObj and message null. This
                                                    // covers a missing body, a body that is not JSON,
                                                    // JSON that is not an object, and a message that is
                                                    // not a string.
                                                    val message = try {
                                                        jsonObj = JsonParser.parseString(errorBody)
                                                        // For example, an error body of {"message":"Some
                                                        // text"} gives message "Some text".
                                                        jsonObj?.asJsonObject?.get("message")?.asString
                                                    } catch (e: Throwable) {
                                                        Firebase.crashlytics.recordException(e)
                                                        jsonObj = null
                                                        null
                                                    }

                                                    // Every 5xx becomes ServerError, whether or not a
                                                    // message was parsed.
                                                    if (statusCode in 500..599) {
                                                        Result.failure(
                                                            NetworkServiceError.ServerError(
                                                                errorBody,
                                                                message
                                                            )
                                                        )
                                                    } else {
                                                        if (message != null) {
                                                            // The prefix check ignores case, so any message that
                                                            // starts with the UNAUTHORIZED raw value maps to
                                                            // AuthenticationError.Unauthorized.
                                                            if (!message.uppercase(Locale.ROOT)
                                                                    .startsWith(
                                                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                                                            Locale.ROOT
                                                                        )
                                                                    )
                                                            ) {
                                                                // The message is uppercased before it is compared. A
                                                                // branch matches only when a raw value equals that
                                                                // uppercased text exactly.
                                                                when (message.uppercase(Locale.ROOT)) {
                                                                    // Known server messages map to typed errors, so
                                                                    // callers can react to specific cases instead of a
                                                                    // generic InvalidResponse.
                                                                    ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                                                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                                                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                                                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                                                    else -> null
                                                                }?.let { customError ->
                                                                    callback(
                                                                        Result.failure(customError)
                                                                    )
                                                                    // This return leaves onResponse, the nearest
                                                                    // enclosing function, after the typed error is
                                                                    // delivered. That skips the general callback at the
                                                                    // end of onResponse, so the callback fires only
                                                                    // once.
                                                                    return
                                                                }
                                                                // A message that matches no known raw value is
                                                                // reported with the status code, the raw body, the
                                                                // parsed JSON and the message, for diagnosis.
                                                                Result.failure(
                                                                    NetworkServiceError.InvalidResponse(
                                                                        statusCode,
                                                                        errorBody,
                                                                        jsonObj,
                                                                        message
                                                                    )
                                                                )
                                                            } else Result.failure(AuthenticationError.Unauthorized)
                                                        } else {
                                                            // Reached when no message could be read. The parsed
                                                            // JSON, if any, is still attached.
                                                            val invalidResponseError =
                                                                NetworkServiceError.InvalidResponse(
                                                                    statusCode,
                                                                    errorBody,
                                                                    jsonObj,
                                                                    null
                                                                )
                                                            Result.failure(invalidResponseError)
                                                        }
                                                    }
                                                }
                                            }
                                            // Every error path that does not return early ends
                                            // here, giving exactly one callback per response.
                                            callback(finalResult)
                                        }
                                    }

                                    // Transport failures are sorted by exception type. An
                                    // unresolved host and a socket timeout get specific
                                    // ConnectionFailure values, and any other throwable is wrapped
                                    // as Failure.
                                    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                        val networkError = when (t) {
                                            is UnknownHostException -> NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(t)
                                            )

                                            is SocketTimeoutException -> NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(t)
                                            )

                                            else -> NetworkServiceError.Failure(t)
                                        }

                                        callback(Result.failure(networkError))
                                    }
                                }
                            )
                            else callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        }
                    } else callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))

                    // The shared reference is replaced as soon as onSuccess reaches this point,
                    // even when the network checks failed and the call was never enqueued.
                    call.element = callWithNewToken
                }
        } catch (e: Throwable) {
            // This only catches exceptions thrown synchronously inside onSuccess. Errors inside
            // the Retrofit callbacks happen later and are not caught here. The callback gets the
            // failure before Crashlytics records it.
            callback(Result.failure(NetworkServiceError.Failure(e)))
            Firebase.crashlytics.recordException(e)
        }
        // This is non-null only when the refresh itself failed. In that case onSuccess did
        // nothing, so there is no risk of a second callback.
        val tokenException = result.exceptionOrNull()
        if (tokenException != null) {
            Log.e("retrofit", "Could not refresh token")
            // The caller gets the error that triggered the refresh, not the refresh exception,
            // which is only logged.
            callback(Result.failure(error))
        }
    }
}
