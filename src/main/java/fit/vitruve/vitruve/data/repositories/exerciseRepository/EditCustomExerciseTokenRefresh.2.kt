/*
 * Finishes an edit of a custom exercise after a token refresh, receiving the refresh outcome as a
 * Result of the new token string. On success it registers a supplier for the new token and
 * rebuilds the edit request with a Bearer header. It then checks device connectivity and backend
 * availability before enqueuing the request, and turns every HTTP or transport outcome into a
 * Result for the callback. The rebuilt call is stored in callRef. If the refresh itself fails, the
 * callback receives the error that triggered the refresh, not the refresh failure.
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
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The class is itself the refresh callback. error is the original failure, reported unchanged when
 * refreshing fails. exerciseId and updateCustomExerciseDto are resent exactly as given.
 */
class EditCustomExerciseTokenRefresh(
    private val callback: (result: Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto,
) : (Result<String>) -> Unit {
    override fun invoke(refreshTokenResult: Result<String>) {
        refreshTokenResult.onSuccess { firebaseToken ->
            try {
                // Registers a supplier yielding the refreshed token under FirebaseToken, so
                // lookups of that type through the injector return the new value.
                registerSingleton(FirebaseToken::class, NewFirebaseTokenSupplier(firebaseToken))
                // This only creates the call. It is enqueued later, and only after both the device
                // and the backend checks pass.
                val call = repository.exerciseServiceDataSource.editCustomExercise(
                    token = BearerToken(firebaseToken).toString(),
                    exerciseId = exerciseId,
                    updateCustomExerciseDto = updateCustomExerciseDto
                )

                // The device check runs first. When it fails, the else branch reports
                // NetworkUnavailable and the availability repository is never asked.
                if (NetworkUtils().isNetworkAvailable()) {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // isAvailable answers through a callback. When it reports false,
                    // BackendServerUnreachable is delivered and the call is never enqueued.
                    availabilityRepository.isAvailable { success ->
                        if (!success) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<ExerciseDto> {

                            override fun onResponse(
                                call: Call<ExerciseDto>,
                                response: Response<ExerciseDto>
                            ) {
                                val code = response.raw().code
                                // The body is kept only for successful responses. Any other
                                // response is read through errorBody further down.
                                val body = response.body().takeIf { response.isSuccessful }

                                if (ExerciseDto::class.java == Unit::class.java && code in 200..299) {
                                    @Suppress("UNCHECKED_CAST")
                                    callback(Result.success(Unit as ExerciseDto))
                                } else {
                                    // Success needs both a 2xx code and a non-null body. For
                                    // example, a 204 with no body falls through to error parsing:
                                    // the null error string makes parseString throw, so message
                                    // stays null and the result is InvalidResponse with status
                                    // 204.
                                    if (body != null && code in 200..299) {
                                        callback(Result.success(body))
                                        return
                                    }

                                    // 408 and 401 return before the error body is read. Every
                                    // other non-success code goes on to parsing.
                                    when (code) {
                                        408 -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)
                                                    )
                                                )
                                            )
                                            return
                                        }

                                        401 -> {
                                            callback(Result.failure(AuthenticationError.Unauthorized))
                                            return
                                        }
                                    }

                                    // The error body string is read once and reused for both the
                                    // parsed JSON and the raw text in the errors.
                                    val bodyString = response.errorBody()?.string()
                                    var body: JsonElement? = null
                                    var message: String? = null

                                    // Any parsing problem leaves both body and message null after
                                    // being logged to Crashlytics. Examples are non-JSON text, a
                                    // JSON array where asJsonObject throws, or a missing message
                                    // field.
                                    try {
                                        body = JsonParser.parseString(bodyString)
                                        message = body?.asJsonObject?.get("message")?.asString
                                    } catch (e: Throwable) {
                                        Firebase.crashlytics.recordException(e)
                                        body = null
                                        message = null
                                    }

                                    // Any 5xx becomes ServerError, whether or not a message could
                                    // be parsed.
                                    if (code in 500..599) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ServerError(
                                                    bodyString, message
                                                )
                                            )
                                        )
                                        return
                                    }

                                    // A non-5xx error without a readable message becomes
                                    // InvalidResponse, carrying the status code and the raw and
                                    // parsed body.
                                    if (message == null) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    statusCode = code,
                                                    d = bodyString,
                                                    dJson = body,
                                                    message = null
                                                )
                                            )
                                        )
                                        return
                                    }

                                    // This is a case-insensitive prefix match. Any message
                                    // starting with the UNAUTHORIZED raw value maps to
                                    // Unauthorized, whatever the status code was, for example 403.
                                    if (message.uppercase()
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                    ) {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                        return
                                    }

                                    // Only the message is uppercased. Each raw value is compared
                                    // unchanged and must match exactly, not as a prefix. The
                                    // result mixes UpdateExercisesError and CreateExerciseError
                                    // cases.
                                    val error = when (message.uppercase()) {
                                        ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> {
                                            UpdateExercisesError.ExerciseNotFound()
                                        }

                                        ErrorMessage.NO_EXERCISE_DATA.rawValue -> {
                                            UpdateExercisesError.NoExerciseData()
                                        }

                                        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                            UpdateExercisesError.NotEnoughPermissions()
                                        }

                                        ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> {
                                            CreateExerciseError.MaxCustomTagsForUser
                                        }

                                        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                                            CreateExerciseError.MaxFavoritesCount
                                        }

                                        else -> null
                                    }

                                    // A readable message that matches none of the known values is
                                    // reported as InvalidResponse, with the message included.
                                    if (error == null) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    statusCode = code,
                                                    d = bodyString,
                                                    dJson = body,
                                                    message = message
                                                )
                                            )
                                        )
                                        return
                                    }

                                    callback(Result.failure(error))
                                }
                            }

                            // Transport failures are classified by exception type.
                            // UnknownHostException becomes CannotResolveHost,
                            // SocketTimeoutException becomes Timeout, and anything else is wrapped
                            // in Failure.
                            override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                val result = when (t) {
                                    is UnknownHostException -> {
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.CannotResolveHost(t)
                                        )
                                    }

                                    is SocketTimeoutException -> {
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.Timeout(t)
                                        )
                                    }

                                    else -> NetworkServiceError.Failure(t)
                                }

                                callback(Result.failure(result))
                            }
                        })
                    }
                } else {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                }

                // callRef is updated right after the checks are started, including when the device
                // has no network. Because isAvailable answers through a callback, the enqueue may
                // happen after this line, or never.
                callRef.element = call
            } catch (e: Throwable) {
                val error = NetworkServiceError.Failure(e)
                callback(Result.failure(error))
                Firebase.crashlytics.recordException(e)
            }
        }

        refreshTokenResult.onFailure {
            // The constructor's error is delivered, so the caller sees the failure that triggered
            // the refresh, not the reason the refresh failed.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
