/*
 * Resends a custom-exercise edit once a token refresh finishes, and turns the outcome into a
 * Result for the stored callback. It is itself the refresh callback: with a new token it registers
 * that token, builds the edit request with it, checks device network and then backend
 * availability, and only then enqueues the request. Each response code or transport exception is
 * mapped to a success value or a typed error. If the refresh failed, the error that first
 * triggered the refresh is reported instead. The built request is written into the shared holder
 * whenever building succeeds.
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
 * Handles the result of a token refresh: on success the custom exercise edit is sent again,
 * on failure the original error is reported.
 */
class EditCustomExerciseTokenRefresh(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val call: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto): (Result<String>) -> Unit {
    /**
     * Runs at most one of the two branches below, because a Result is either success or failure.
     * On success, the callback is reached once per path: network down, backend unreachable, a
     * response, a transport failure or a thrown exception.
     */
    override fun invoke(newToken: Result<String>) {
        if (newToken.isSuccess) {
            try {
                // The refreshed token is registered as the FirebaseToken provider before the
                // request is built, so the retry and later lookups share the same token.
                registerSingleton<FirebaseToken>(NewFirebaseTokenProvider(newToken.getOrThrow()))
                // The request is only built here. Nothing is sent until the enqueue inside the
                // availability check.
                val request = repository.exerciseServiceDataSource.editCustomExercise(
                    BearerToken(newToken.getOrThrow()).toString(),
                    exerciseId,
                    updateCustomExerciseDto
                )
                // Device connectivity is checked after the request object exists. The request is
                // still stored in the holder even though it is never sent.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                    call.element = request
                    return
                }
                // The backend availability answer decides whether the request is enqueued. When it
                // is false, only the BackendServerUnreachable failure is reported and the request
                // stays unsent.
                val availabilityRepository = getInjected(AvailabilityRepository::class)
                availabilityRepository.isAvailable { isAvailable ->
                    if (!isAvailable) {
                        callback(
                            Result.failure(
                                NetworkServiceError.ConnectionError(
                                    ConnectionFailure.BackendServerUnreachable
                                )
                            )
                        )
                        return@isAvailable
                    }
                    request.enqueue(
                        object : Callback<ExerciseDto> {
                            override fun onResponse(
                                call: Call<ExerciseDto>,
                                response: Response<ExerciseDto>
                            ) {
                                // The raw HTTP status drives every branch below. The body is read
                                // only for 2xx responses.
                                val responseCode = response.raw().code
                                val responseBody = if (response.isSuccessful) {
                                    response.body()
                                } else {
                                    null
                                }
                                // An empty success value is produced only when the DTO type is
                                // Unit and the status is 2xx. Otherwise this stays null and the
                                // body-based checks decide.
                                val emptyDto: ExerciseDto? =
                                    if (ExerciseDto::class == Unit::class && responseCode in 200..299) {
                                        Unit as ExerciseDto
                                    } else {
                                        null
                                    }

                                if (emptyDto != null) {
                                    callback(Result.success(emptyDto))
                                } else if (responseBody != null && responseCode in 200..299) {
                                    callback(Result.success(responseBody))
                                } else if (responseCode == 401) {
                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                } else if (responseCode == 408) {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(
                                                    null
                                                )
                                            )
                                        )
                                    )
                                } else {
                                    // The error body is read as a string once here and reused for
                                    // parsing and for the reported error.
                                    val errorBody = response.errorBody()
                                    val errorBodyString = errorBody?.string()
                                    var jsonElement: JsonElement? = null
                                    var errorMessage: String? = null
                                    try {
                                        // A body that is not JSON, or JSON that is not an object,
                                        // throws here. The exception is recorded and errorMessage
                                        // stays null. For a JSON array body, jsonElement keeps the
                                        // array while errorMessage is null.
                                        jsonElement = JsonParser.parseString(errorBodyString)
                                        errorMessage =
                                            jsonElement?.asJsonObject?.get("message")?.asString
                                    } catch (e: Throwable) {
                                        Firebase.crashlytics.recordException(e)
                                    }
                                    // Branches that call the callback and return handle 5xx,
                                    // missing-message and unauthorized cases directly. The
                                    // remaining branches only pick a typed error for the single
                                    // report below.
                                    val error: Throwable? = if (responseCode in 500..599) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ServerError(
                                                    errorBodyString,
                                                    errorMessage
                                                )
                                            )
                                        )
                                        return
                                    } else if (errorMessage == null) {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    responseCode,
                                                    errorBodyString,
                                                    jsonElement,
                                                    null
                                                )
                                            )
                                        )
                                        return
                                    } else if (errorMessage.uppercase()
                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                    ) {
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                        return
                                    } else if (errorMessage.uppercase() == ErrorMessage.NO_EXERCISE_DATA.rawValue) {
                                        UpdateExercisesError.NoExerciseData()
                                    } else if (errorMessage.uppercase() == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue) {
                                        UpdateExercisesError.NotEnoughPermissions()
                                    } else if (errorMessage.uppercase() == ErrorMessage.EXERCISE_NOT_FOUND.rawValue) {
                                        UpdateExercisesError.ExerciseNotFound()
                                    } else if (errorMessage.uppercase() == ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue) {
                                        CreateExerciseError.MaxCustomTagsForUser
                                    } else if (errorMessage.uppercase() == ErrorMessage.MAX_FAVOURITES_REACHED.rawValue) {
                                        CreateExerciseError.MaxFavoritesCount
                                    } else {
                                        // An unrecognised message yields null, which is reported
                                        // below as InvalidResponse keeping the message text.
                                        null
                                    }

                                    if (error != null) {
                                        callback(Result.failure(error))
                                    } else {
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.InvalidResponse(
                                                    responseCode,
                                                    errorBodyString,
                                                    jsonElement,
                                                    errorMessage
                                                )
                                            )
                                        )
                                    }
                                    return
                                }
                            }

                            // Transport failures are split by exception type. An unresolvable host
                            // and a socket timeout get their own ConnectionFailure kinds, and
                            // anything else becomes a generic Failure.
                            override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                if (t is UnknownHostException) {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(
                                                    t
                                                )
                                            )
                                        )
                                    )
                                } else if (t is SocketTimeoutException) {
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(
                                                    t
                                                )
                                            )
                                        )
                                    )
                                } else {
                                    callback(Result.failure(NetworkServiceError.Failure(t)))
                                }
                            }
                        }
                    )
                }
                // The holder is updated right after the availability check is started, so it may
                // point at the request before that request is enqueued.
                call.element = request
            } catch (e: Throwable) {
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
                return
            }
        }
        // When the refresh fails, the original error passed in at construction is reported, not
        // the refresh failure.
        if (newToken.isFailure) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
