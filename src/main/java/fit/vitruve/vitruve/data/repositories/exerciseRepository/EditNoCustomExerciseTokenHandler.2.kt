/*
 * Handles the outcome of a token refresh by retrying an edit of a non-custom exercise with the new
 * token. On success it registers the token as the FirebaseToken singleton and builds the edit call
 * with it as a bearer token. It then checks device connectivity and backend availability before
 * enqueuing the call. HTTP responses and transport failures are mapped to a Result for the
 * callback. On refresh failure it hands back the error supplied at construction instead.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateNoCustomExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import com.google.gson.JsonElement
import com.google.gson.JsonParser

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Works as a (Result<String>) -> Unit callback; error is the failure reported when the refresh
 * itself fails, and callRef receives the built call.
 */
internal class EditNoCustomExerciseTokenHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateNoCustomExerciseDto: UpdateNoCustomExerciseDto
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val token = result.getOrThrow()
            try {
                // Registers the fresh token before the request is built, so later lookups of
                // FirebaseToken get the refreshed value.
                registerSingleton<FirebaseToken>({ FirebaseToken(token) })
                val call: Call<ExerciseDto> = repository.exerciseServiceDataSource.editNoCustomExercise(
                    BearerToken(token).toString(), exerciseId, updateNoCustomExerciseDto
                )
                // The device network check runs before the backend availability check, so an
                // offline device reports NetworkUnavailable without contacting the backend.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    getInjected<AvailabilityRepository>().isAvailable { available ->
                        if (!available) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            // Returning here means the call is never enqueued, though it is still
                            // stored in callRef below.
                            return@isAvailable
                        }
                        call.enqueue(object : Callback<ExerciseDto> {
                            override fun onResponse(
                                call: Call<ExerciseDto>,
                                response: Response<ExerciseDto>
                            ) {
                                // The status code is read from the raw OkHttp response, so non-2xx
                                // codes reach the mapping below with their error body unread.
                                val code = response.raw().code
                                val successBody = if (response.isSuccessful) response.body() else null
                                if (ExerciseDto::class == Unit::class && code in 200..299) {
                                    @Suppress("UNCHECKED_CAST")
                                    callback(Result.success(Unit as ExerciseDto))
                                    return
                                }
                                if (successBody != null && code in 200..299) {
                                    callback(Result.success(successBody))
                                    return
                                }
                                // 401 and 408 are mapped from the status alone, before the error
                                // body is read or parsed.
                                if (code == 401) {
                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                    return
                                }
                                if (code == 408) {
                                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                    return
                                }
                                // The error body is read once into a string and reused for parsing
                                // and for every error value built below.
                                val errorBodyString = response.errorBody()?.string()
                                var errObj: JsonElement? = null
                                var messageStr: String? = null
                                try {
                                    errObj = JsonParser.parseString(errorBodyString)
                                    messageStr = errObj?.asJsonObject?.get("message")?.asString
                                } catch (e: Throwable) {
                                    Firebase.crashlytics.recordException(e)
                                    errObj = null
                                    messageStr = null
                                }
                                // Any 5xx becomes ServerError even when a message was parsed, so
                                // server messages never reach the enum mapping.
                                if (code in 500..599) {
                                    callback(Result.failure(NetworkServiceError.ServerError(errorBodyString, messageStr)))
                                    return
                                }
                                // A 4xx or other non-2xx code with no usable "message" field is
                                // reported as InvalidResponse carrying the code and raw body.
                                if (messageStr == null) {
                                    callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorBodyString, errObj, null)))
                                    return
                                }
                                // The prefix match ignores case on both sides, so any message that
                                // begins with the UNAUTHORIZED raw value in any casing maps to
                                // Unauthorized.
                                if (messageStr.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                    return
                                }
                                // Only messageStr is uppercased here, so a branch matches only
                                // when its rawValue is itself upper case.
                                val errorMessageEnum = when (messageStr.uppercase()) {
                                    ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                    else -> null
                                }
                                // The mapped value is cast to Throwable before it is passed to
                                // Result.failure.
                                val err = errorMessageEnum?.let { it as Any }
                                if (err != null) {
                                    callback(Result.failure(err as Throwable))
                                    return
                                }
                                // A message that matches none of the known values is still
                                // returned, inside InvalidResponse, so callers can inspect it.
                                callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorBodyString, errObj, messageStr)))
                            }

                            // Transport failures are split so host-resolution and timeout errors
                            // keep their cause inside ConnectionError; any other throwable becomes
                            // a generic Failure.
                            override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                when (t) {
                                    is UnknownHostException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                    is SocketTimeoutException -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                    else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        })
                    }
                }
                // The call is stored whether or not it ends up being enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception thrown while building or dispatching the request goes to the
                // callback and is also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                com.google.firebase.ktx.Firebase.crashlytics.recordException(e)
            }
        }
        // A failed refresh is logged, and the callback receives the original error rather than the
        // refresh exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure((error)))
        }
    }
}
