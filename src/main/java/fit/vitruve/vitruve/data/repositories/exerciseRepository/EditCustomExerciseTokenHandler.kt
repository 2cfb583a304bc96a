/*
 * Handles the outcome of a token refresh by sending an edit request for a custom exercise and
 * reporting a single Result to the callback. On a refreshed token it registers that token as a
 * singleton, builds the edit call, and stops early if the device has no network or the backend
 * reports itself unavailable. Otherwise it enqueues the call and converts the HTTP status, body or
 * transport exception into a typed success or error. The built call is written into callRef so the
 * caller can reach it. If the refresh itself failed, the error passed in at construction is
 * reported instead.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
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

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Used as the completion callback of a token refresh. It carries everything needed to send the
 * edit request: the original error, the stale token, the exercise id and the update payload.
 */
class EditCustomExerciseTokenHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto
) : (Result<String>) -> Unit {

    /**
     * Exactly one branch runs: onSuccess when the refresh produced a token string, onFailure
     * otherwise.
     */
    override fun invoke(tokenResult: Result<String>) {
        tokenResult.onSuccess { firebaseToken ->
            try {
                // Registered before the call is built, so later lookups of FirebaseToken get the
                // refreshed value rather than the old one.
                registerSingleton({ FirebaseToken(firebaseToken) })
                val realCall = repository.exerciseServiceDataSource
                    .editCustomExercise(
                        BearerToken(firebaseToken).toString(),
                        exerciseId,
                        updateCustomExerciseDto
                    )
                val networkUtils = NetworkUtils()
                // With no local network, NetworkUnavailable is reported at once. The call is still
                // stored in callRef but is never enqueued.
                if (!networkUtils.isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                    callRef.element = realCall
                    return@onSuccess
                }
                // The request goes out only if this availability check passes. A negative answer
                // reports BackendServerUnreachable, and the built call is left unsent.
                getInjected<AvailabilityRepository>().isAvailable { available ->
                    if (!available) {
                        return@isAvailable callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            )
                        )
                    }
                    realCall.enqueue(object : Callback<ExerciseDto> {
                        override fun onResponse(
                            call: Call<ExerciseDto>,
                            response: Response<ExerciseDto>
                        ) {
                            // The status code comes from the raw OkHttp response and drives every
                            // branch below.
                            val statusCode = response.raw().code
                            // The body is kept only for successful responses; for any other status
                            // it becomes null.
                            response.body()
                                .takeIf { response.isSuccessful }
                                .let { body ->
                                    if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
                                        @Suppress("UNCHECKED_CAST")
                                        return@onResponse callback(Result.success(Unit as ExerciseDto))
                                    }
                                    // Error path: no usable body, or a status outside 200..299.
                                    // Each case yields one error value passed to Result.failure.
                                    if (body == null || statusCode !in 200..299) {
                                        val value = when (statusCode) {
                                            401 -> AuthenticationError.Unauthorized
                                            // A 408 has no thrown exception, so Timeout gets a
                                            // null cause.
                                            408 -> NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(null)
                                            )

                                            else -> {
                                                // The error body is read as text once and reused for
                                                // both parsing and the error value.
                                                val errorBody = response.errorBody()?.string()
                                                val (errorMessage,
                                                    errorElement) = try {
                                                    // Any parse failure, such as a body that is not a
                                                    // JSON object, is recorded to Crashlytics. Both the
                                                    // message and the element then become null.
                                                    val element = JsonParser.parseString(errorBody)
                                                    element?.asJsonObject?.get("message")
                                                        ?.asString to element
                                                } catch (exception: Throwable) {
                                                    Firebase.crashlytics.recordException(exception)
                                                    null to null
                                                }
                                                when {
                                                    // Every 5xx becomes ServerError, whether or not a
                                                    // message was parsed. For example, a 503 with a JSON
                                                    // message carries both the raw body and that
                                                    // message.
                                                    statusCode in 500..599 -> NetworkServiceError.ServerError(
                                                        errorBody,
                                                        errorMessage
                                                    )

                                                    // A non-5xx error with no message field becomes
                                                    // InvalidResponse, holding the raw body and the
                                                    // parsed element if there was one.
                                                    errorMessage == null -> NetworkServiceError.InvalidResponse(
                                                        statusCode, errorBody, errorElement, null
                                                    )

                                                    // This is a case-insensitive prefix match, so any
                                                    // message beginning with the unauthorized text maps
                                                    // to AuthenticationError.Unauthorized.
                                                    errorMessage.uppercase()
                                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> AuthenticationError.Unauthorized

                                                    else -> when (errorMessage.uppercase()) {
                                                        // The whole message, uppercased, must equal a raw
                                                        // value exactly. Unknown messages fall through to
                                                        // InvalidResponse, which keeps the message text.
                                                        ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                                        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                                        ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                                        ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                                        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                                        else -> null
                                                    }
                                                        ?: NetworkServiceError.InvalidResponse(
                                                            statusCode, errorBody,
                                                            errorElement,
                                                            errorMessage
                                                        )
                                                }
                                            }
                                        }
                                        // let is inline, so this return exits onResponse itself
                                        // and the success callback below is skipped.
                                        return callback(
                                            Result.failure(value)
                                        )
                                    }
                                    // Reached only for a 2xx response with a non-null body.
                                    callback(Result.success(body))
                                }
                        }

                        // Transport-level failures are classified by exception type. Host
                        // resolution and socket timeouts get specific ConnectionFailure kinds;
                        // anything else is wrapped as Failure.
                        override fun onFailure(call: Call<ExerciseDto>, error: Throwable) {
                            when (error) {
                                is UnknownHostException -> callback(
                                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(error)))
                                )

                                is SocketTimeoutException -> callback(
                                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(error)))
                                )

                                else -> callback(
                                    Result.failure(NetworkServiceError.Failure(error))
                                )
                            }
                        }
                    })
                }
                // Stored after the availability check has been requested, whether or not that
                // check has called back yet.
                callRef.element = realCall
            } catch (error: Throwable) {
                // Covers exceptions thrown synchronously while building the call or starting the
                // checks. The callback gets a Failure and the exception is also recorded to
                // Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(error)))
                Firebase.crashlytics.recordException(error)
            }
        }.onFailure {
            // The callback receives the error given to the constructor, not the exception from the
            // failed refresh.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
