/*
 * Handles the outcome of a token refresh for the athlete training-history request. On success it
 * registers the new token and rebuilds the request with a bearer header. It then checks device
 * connectivity and backend availability before enqueuing the retry. The Retrofit callback turns
 * the HTTP outcome into a Result: a 2xx with a body succeeds, 401 and 408 map directly, 5xx
 * becomes a server error, and other codes are classified by the error body's JSON "message" field.
 * If the refresh failed, the error that first triggered it is passed on instead, and the retry
 * call is written into the shared callRef.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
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

// Stores the refreshed token and retries the request; reports the original error if the refresh failed.
class AthleteHistoryAfterTokenRefresh(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was just checked.
            val newToken = result.getOrThrow()
            try {
                // The token is registered before the retry is built, so the new value is in place
                // before any request goes out with it.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }

                // This only creates the call; nothing is sent until enqueue runs inside the
                // availability check.
                val retryCall = repository.exerciseServiceDataSource
                    .athleteExercisesForTrainingHistory(BearerToken(newToken).toString())

                // When the device is offline the call is never enqueued, but it is still stored in
                // callRef below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // The enqueue waits for this availability answer; a false answer reports
                    // BackendServerUnreachable instead.
                    getInjected(AvailabilityRepository::class).isAvailable { available ->
                        if (!available) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        } else {
                            retryCall.enqueue(object : Callback<List<ExerciseDto>?> {
                                override fun onResponse(
                                    call: Call<List<ExerciseDto>?>,
                                    response: Response<List<ExerciseDto>?>
                                ) {
                                    // The raw status code is used for all branching below, so a
                                    // 2xx with a null body still falls through to the error
                                    // handling.
                                    val code = response.raw().code
                                    // The body is read only for successful responses; otherwise
                                    // data stays null and the error body is read later.
                                    val data = if (response.isSuccessful) response.body() else null

                                    if (List::class.java == Unit::class.java && code in 200..299) {
                                        callback(Result.success(Unit as List<ExerciseDto>))
                                        return
                                    }
                                    // Success needs both a non-null body and a 2xx code.
                                    if (data != null && code in 200..299) {
                                        callback(Result.success(data))
                                        return
                                    }

                                    // 401 and 408 are answered from the status alone, before the
                                    // error body is read or parsed.
                                    if (code == 401) {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                        return
                                    }
                                    if (code == 408) {
                                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                        return
                                    }

                                    // For a successful response errorBody is null, so a 2xx with a
                                    // null body reaches the parser with a null string.
                                    val raw = response.errorBody()?.string()
                                    // Any parse problem, such as a missing body, non-JSON text, a
                                    // non-object root or a non-string message, is recorded and
                                    // yields null for both the element and the message.
                                    val parsed = try {
                                        val element = JsonParser.parseString(raw)
                                        element to (element?.asJsonObject?.get("message")?.asString)
                                    } catch (t: Throwable) {
                                        Firebase.crashlytics.recordException(t)
                                        null to null
                                    }
                                    val element = parsed.first
                                    val message = parsed.second

                                    // Every 5xx code becomes ServerError, even when parsing failed
                                    // and message is null.
                                    if (code in 500..599) {
                                        callback(Result.failure(NetworkServiceError.ServerError(raw, message)))
                                        return
                                    }

                                    // Example: a 200 with a null body ends here as
                                    // InvalidResponse(200, null, null, null).
                                    if (message == null) {
                                        callback(Result.failure(NetworkServiceError.InvalidResponse(code, raw, element, null)))
                                        return
                                    }

                                    // Only the unauthorized case uppercases both sides and matches
                                    // by prefix; the other cases compare the uppercased message
                                    // with the raw values exactly as they stand.
                                    val mapped = when {
                                        message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                            AuthenticationError.Unauthorized
                                        message.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                            FetchExercisesError.NotEnoughPermissions()
                                        message.uppercase() == ErrorMessage.USER_MUST_BE_ATHLETE.rawValue ->
                                            FetchExercisesError.UserMustBeAthlete()
                                        message.uppercase() == ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->
                                            FetchExercisesError.ErrorCreatingExercise()
                                        else -> null
                                    }

                                    if (mapped != null) {
                                        callback(Result.failure(mapped))
                                    } else {
                                        // A readable message that matches no known case is still
                                        // passed on, together with the code, raw body and parsed
                                        // element.
                                        callback(Result.failure(
                                            NetworkServiceError.InvalidResponse(code, raw, element, message)
                                        ))
                                    }
                                }

                                // Transport failures without an HTTP response are mapped by
                                // exception type: an unresolved host and a socket timeout get
                                // their own ConnectionFailure, and anything else becomes a generic
                                // Failure.
                                override fun onFailure(call: Call<List<ExerciseDto>?>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException ->
                                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                        is SocketTimeoutException ->
                                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                        else ->
                                            callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        }
                    }
                }

                // Runs on every branch, including when the call was never enqueued, and replaces
                // whatever callRef held.
                callRef.element = retryCall
            } catch (t: Throwable) {
                // Covers exceptions thrown while registering, building or checking; exceptions
                // thrown later inside the enqueued callback are not caught here.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // After a successful refresh exceptionOrNull is null, so this only runs when the refresh
        // failed, and it reports the error held in this object rather than the refresh error.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
