/*
 * Retries an exercise update once a token refresh finishes. With a refreshed token it stores the
 * token as the FirebaseToken singleton, builds the update call with that token as bearer, then
 * checks device connectivity and backend availability before enqueuing the call. The anonymous
 * Retrofit callback maps the HTTP outcome to either a Result holding an ExerciseDto or a typed
 * error. Every path, including a failed refresh, reports through the single callback. The built
 * call is handed back to the caller through the shared callRef.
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
 * Invoked with the outcome of a token refresh; callRef is written with the retry call, and error
 * is the failure forwarded unchanged when the refresh itself fails.
 */
class ExercisesTemplatesTokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updatedFields: Map<String, Boolean>
) : (Result<String>) -> Unit {
    /**
     * A Result is either success or failure, so exactly one of the two top-level blocks runs per
     * invocation.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // The token is registered before anything else runs, so it stays stored even if
                // building or sending the request throws below.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }
                // The call is built before the connectivity checks, so it exists and is stored in
                // callRef even when it is never enqueued.
                val call = repository.exerciseServiceDataSource.updateExercise(BearerToken(newToken).toString(), exerciseId, updatedFields)
                when {
                    // An offline device short-circuits here, before the backend availability probe
                    // is made.
                    !NetworkUtils().isNetworkAvailable() -> {
                        callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    }
                    else -> {
                        // The probe reports through its lambda, and the call is enqueued only when
                        // it reports the backend as available.
                        getInjected(AvailabilityRepository::class).isAvailable { available ->
                            if (!available) {
                                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            } else {
                                call.enqueue(object : Callback<ExerciseDto> {
                                    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
                                        // The body is read only for successful responses, so any
                                        // error response reaches the branches below with a null
                                        // body.
                                        val value = response.raw().code
                                        val body = if (response.isSuccessful) response.body() else null

                                        callback.invoke(
                                            when {
                                                Unit::class == ExerciseDto::class && value in 200..299 -> {
                                                    Result.success(Unit as ExerciseDto)
                                                }
                                                // A 2xx response with a body succeeds; a 2xx
                                                // response without a body falls through to the error
                                                // classification below.
                                                body != null && value in 200..299 -> Result.success(body)
                                                // 401 and 408 are mapped from the status alone,
                                                // before the error body is read; the timeout carries
                                                // no cause because no exception exists here.
                                                value == 401 -> {
                                                    Result.failure(AuthenticationError.Unauthorized)
                                                }
                                                value == 408 -> {
                                                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                                                }
                                                else -> {
                                                    var backendMessage: String? = null
                                                    var element: JsonElement? = null

                                                    // The error body is read into a string once and
                                                    // reused for both parsing and the error values,
                                                    // since an OkHttp body can be consumed only once.
                                                    val errorString = response.errorBody()?.string()

                                                    // Any parse failure is recorded and treated as "no
                                                    // message". For example, a plain-text body or a JSON
                                                    // array leaves both element and backendMessage null.
                                                    try {
                                                        element = JsonParser.parseString(errorString)
                                                        backendMessage = element?.asJsonObject?.get("message")?.asString
                                                    } catch (exc: Throwable) {
                                                        Firebase.crashlytics.recordException(exc)
                                                        element = null
                                                        backendMessage = null
                                                    }
                                                    when {
                                                        // The 5xx check comes before the message checks, so
                                                        // a 503 whose body carries a message still becomes a
                                                        // ServerError with both the raw text and the
                                                        // message.
                                                        value in 500..599 -> {
                                                            Result.failure(NetworkServiceError.ServerError(errorString, backendMessage))
                                                        }
                                                        // A non-5xx response without a message keeps the
                                                        // status and the raw text; for example, a 400 with a
                                                        // non-JSON body gives InvalidResponse(400, text,
                                                        // null, null).
                                                        backendMessage == null -> {
                                                            Result.failure(NetworkServiceError.InvalidResponse(value, errorString, element, null))
                                                        }
                                                        // This is a case-insensitive prefix match, so any
                                                        // message beginning with the unauthorized text maps
                                                        // to Unauthorized whatever the status code.
                                                        backendMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                            Result.failure(AuthenticationError.Unauthorized)
                                                        }
                                                        else -> {
                                                            var responseError: Throwable? = null
                                                            // Only the message is uppercased and each raw value
                                                            // is compared as it stands, so a case matches only
                                                            // when its raw value equals the uppercased message
                                                            // exactly.
                                                            val message = backendMessage.uppercase()
                                                            when {
                                                                message == ErrorMessage.NO_EXERCISE_DATA.rawValue -> {
                                                                    responseError = UpdateExercisesError.NoExerciseData()
                                                                }
                                                                message == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                                                    responseError = UpdateExercisesError.NotEnoughPermissions()
                                                                }
                                                                message == ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> {
                                                                    responseError = UpdateExercisesError.ExerciseNotFound()
                                                                }
                                                                message == ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                                                                    responseError = UpdateExercisesError.MaxFavouritesReached()
                                                                }
                                                            }
                                                            // The return exits onResponse, so the outer
                                                            // callback.invoke wrapping this when is skipped and
                                                            // the result is reported only once.
                                                            responseError?.let {
                                                                callback.invoke(Result.failure(it))
                                                                return
                                                            }
                                                            // An unrecognised message becomes InvalidResponse,
                                                            // which keeps the backend message alongside the
                                                            // status and raw body.
                                                            callback.invoke(Result.failure(NetworkServiceError.InvalidResponse(value, errorString, element, backendMessage)))
                                                            return
                                                        }
                                                    }
                                                }
                                            }
                                        )
                                    }

                                    // Transport failures are mapped by type: a host that cannot be
                                    // resolved, a socket timeout carrying its cause, and anything
                                    // else as a generic Failure.
                                    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                        when (t) {
                                            is UnknownHostException -> {
                                                callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
                                            }
                                            is SocketTimeoutException -> {
                                                callback.invoke(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
                                            }
                                            else -> callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
                                        }
                                    }
                                })
                            }
                        }
                    }
                }
                // This runs after the dispatch path has started, giving the holder of callRef
                // access to the retry call.
                callRef.element = call
            } catch (e: Throwable) {
                // Anything thrown while registering, building or dispatching is reported as a
                // Failure and also recorded to Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A failed refresh forwards the error supplied at construction, not the refresh exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
