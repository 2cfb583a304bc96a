/*
 * Retries an exercise update once a token refresh completes, or passes on the original error if
 * the refresh failed. On success it registers the new token, builds the update call, checks device
 * connectivity and then backend availability, and enqueues the call only if both pass. Every
 * outcome reaches the callback through one of these paths. The built call is stored in callRef
 * whenever setup finishes without throwing, even if it is never enqueued. handleResponse maps the
 * status code and the JSON message of the error body to typed errors.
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
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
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
 * error is the failure that triggered the refresh; the caller receives it if the refresh itself
 * fails.
 */
internal class UpdateExerciseRetryHandler constructor(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Any?>
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        // Only one of this branch and the exceptionOrNull check below runs for a given result.
        if (result.isSuccess) {
            val newFirebaseToken = result.getOrThrow()
            try {
                // The token is registered before the retry is built or sent, so it stays
                // registered even if the retry then ends in a connection error.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(newFirebaseToken)
                }

                val newCall = repository.exerciseServiceDataSource.updateExercise(
                    BearerToken(newFirebaseToken).toString(),
                    exerciseId,
                    updatedFields
                )

                // Device connectivity is checked first; without it, backend availability is never
                // queried and the call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                                )
                            )
                        } else {
                            newCall.enqueue(object : Callback<ExerciseDto?> {
                                override fun onResponse(
                                    call: Call<ExerciseDto?>,
                                    response: Response<ExerciseDto?>
                                ) {
                                    callback(handleResponse(response))
                                }

                                override fun onFailure(call: Call<ExerciseDto?>, t: Throwable) {
                                    // An unresolvable host and a socket timeout get their own
                                    // ConnectionFailure cases; any other throwable is wrapped as a
                                    // generic Failure.
                                    if (t is UnknownHostException) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(t)
                                                )
                                            )
                                        )
                                    } else if (t is SocketTimeoutException) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(t)
                                                )
                                            )
                                        )
                                    } else {
                                        callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        }
                    }
                }
                // Store the new call in the shared reference
                callRef.element = newCall
            } catch (e: Throwable) {
                // Any exception while registering, building or checking ends here, and callRef
                // then keeps its previous call.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // The caller gets the original error from the constructor, not the exception from the
        // refresh.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }

    // Maps the response to a result, turning error bodies into typed errors
    private fun handleResponse(response: Response<ExerciseDto?>): Result<ExerciseDto> {
        // The checks run in a fixed order and the first match wins: 2xx with body, 401, 408, error
        // body parse, 5xx, then message matching.
        val code = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        @Suppress("CAST_NEVER_SUCCEEDS")
        if (ExerciseDto::class == Unit::class && code in 200 until 300) {
            return Result.success(Unit as ExerciseDto)
        }
        // A 2xx response with no body does not return here; for example, a 204 finds no message
        // below and becomes InvalidResponse(204, null, null, null).
        if (body != null && code in 200 until 300) {
            return Result.success(body)
        }
        // 401 and 408 are decided by status alone, before the error body is read.
        if (code == 401) {
            return Result.failure(AuthenticationError.Unauthorized)
        }
        if (code == 408) {
            return Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
        }

        val errorBody = response.errorBody()?.string()
        var element: JsonElement?
        var message: String?
        try {
            // A body that cannot be read as a JSON object is recorded to Crashlytics and leaves
            // element and message null; an object without a message field just gives a null
            // message.
            element = JsonParser.parseString(errorBody)
            message = element?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
            Firebase.crashlytics.recordException(e)
            element = null
            message = null
        }

        // Server errors return before any message matching, so a 503 with body {"message":"X"}
        // yields ServerError(body, "X") even if X is a known message.
        if (code in 500 until 600) {
            return Result.failure(NetworkServiceError.ServerError(errorBody, message))
        }
        // For example, a 400 with a plain-text body arrives here with element and message null and
        // becomes InvalidResponse(400, body, null, null).
        if (message == null) {
            return Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, element, null))
        }
        // This is a case-insensitive prefix match that applies whatever the status code is.
        if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
            return Result.failure(AuthenticationError.Unauthorized)
        }

        // The uppercased message must equal a rawValue exactly; an unmatched message keeps its
        // parsed details in InvalidResponse.
        val specificError: Throwable? = when (message.uppercase()) {
            ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
            ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> UpdateExercisesError.MaxFavouritesReached()
            else -> null
        }
        return Result.failure(
            specificError ?: NetworkServiceError.InvalidResponse(code, errorBody, element, message)
        )
    }
}
