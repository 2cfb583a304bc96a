/*
 * Retries an edit of a custom exercise once a token refresh finishes, and reports the outcome
 * through a single callback. The instance is invoked with the refresh result. On success it
 * registers the new token as the FirebaseToken provider, builds the edit request with that token,
 * checks device connectivity and then backend availability, and only then enqueues the request.
 * The HTTP response or transport failure becomes either the returned ExerciseDto or a typed error.
 * The built call is written into the shared callRef, and a failed refresh forwards the error given
 * at construction.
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
 * The error parameter is reported unchanged only when the token refresh itself fails. The token
 * parameter is not read here, because requests use the refreshed token instead.
 */
class EditCustomExerciseTokenHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateCustomExerciseDto: UpdateCustomExerciseDto
) : (Result<String>) -> Unit {
    /**
     * The callback may be invoked from Retrofit's or the availability check's callback thread
     * rather than the caller's thread.
     */
    override fun invoke(tokenOutcome: Result<String>) {
        tokenOutcome.onSuccess { newToken ->
            try {
                // Registers the provider before the request is built, so anything resolving
                // FirebaseToken::class afterwards gets the refreshed value rather than the stale
                // one.
                registerSingleton(FirebaseToken::class, EditCustomExerciseFirebaseTokenProvider(newToken))
                // Creating the call does not send it. Nothing goes out until enqueue, so an early
                // connectivity failure leaves the call unsent.
                val call = repository.exerciseServiceDataSource.editCustomExercise(
                    BearerToken(newToken).toString(),
                    exerciseId,
                    updateCustomExerciseDto
                )
                // Fails fast with NetworkUnavailable without contacting the backend. The unsent
                // call is still stored in callRef.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // The request is enqueued only from inside this callback, after the backend
                    // has been reported reachable.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            // Returning here skips enqueue, so an unreachable backend yields
                            // exactly one BackendServerUnreachable failure and no request.
                            return@isAvailable
                        }
                        call.enqueue(object : Callback<ExerciseDto> {
                            @Suppress("UNCHECKED_CAST")
                            override fun onResponse(
                                call: Call<ExerciseDto>,
                                response: Response<ExerciseDto>
                            ) {
                                // Reads the code from the raw OkHttp response, so non-2xx codes
                                // such as 401 or 503 are still visible here.
                                val statusCode = response.raw().code
                                // Error responses carry no parsed body, so for them resultOrNull
                                // is null and the code falls into the failure branch below.
                                val resultOrNull = if (response.isSuccessful) response.body() else null

                                // 1) For Unit Type
                                if (ExerciseDto::class == Unit::class && statusCode in 200..299) {
                                    callback(Result.success(Unit as ExerciseDto))
                                    return
                                }

                                // 2) For result type or other errors.
                                val result = resultOrNull
                                // A 2xx response whose body is null is also treated as a failure
                                // and classified by its status code.
                                if (result == null || statusCode !in 200..299) { // Negative Result or failure
                                    // Inside this branch, this local error shadows the
                                    // constructor's error field.
                                    val error = when (statusCode) {
                                        // A 401 status always maps to Unauthorized, whatever the
                                        // body says.
                                        401 -> AuthenticationError.Unauthorized
                                        408 -> {
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(null)
                                            )
                                        }

                                        else -> {
                                            // string() consumes the error body, so it is read only
                                            // once and the same text is reused for parsing and for
                                            // the resulting error.
                                            val rawError = response.errorBody()?.string()

                                            var parsedMessage: String? = null
                                            var jsonObject: JsonElement? = null
                                            try {
                                                // For example, a body of {"message":"X"} yields
                                                // parsedMessage "X". A JSON array body makes
                                                // asJsonObject throw, which lands in the catch
                                                // below.
                                                jsonObject = JsonParser.parseString(rawError)
                                                parsedMessage =
                                                    jsonObject?.asJsonObject?.get("message")?.asString
                                            } catch (e: Throwable) {
                                                // Not Json or unexpected structure -> no parsed content
                                                Firebase.crashlytics.recordException(e)
                                                // Resets both values, so a body that parsed as JSON
                                                // but lacked a string message is treated the same as
                                                // non-JSON text.
                                                jsonObject = null
                                                parsedMessage = null
                                            }

                                            // The 5xx check runs before any message matching, so a
                                            // 503 that carries a known message still becomes
                                            // ServerError.
                                            if (statusCode in 500..599) {
                                                // Server Error
                                                NetworkServiceError.ServerError(rawError, parsedMessage)
                                            } else if (parsedMessage != null &&
                                                parsedMessage.uppercase(Locale.ROOT).startsWith(
                                                    ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)
                                                )
                                            ) {
                                                // Auth Errors
                                                AuthenticationError.Unauthorized
                                            } else {
                                                // Locale.ROOT keeps the upper-casing independent of
                                                // the device language, for example under Turkish
                                                // casing rules for "i". A null message matches no
                                                // case and falls to InvalidResponse.
                                                when (parsedMessage?.uppercase(Locale.ROOT)) {
                                                    // Update Exercise Errors
                                                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> {
                                                        // The update-specific messages get fresh instances,
                                                        // while the favourites and custom-tag limits below
                                                        // reuse CreateExerciseError objects.
                                                        UpdateExercisesError.ExerciseNotFound()
                                                    }

                                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                                        UpdateExercisesError.NotEnoughPermissions()
                                                    }

                                                    ErrorMessage.NO_EXERCISE_DATA.rawValue -> {
                                                        UpdateExercisesError.NoExerciseData()
                                                    }

                                                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue ->
                                                        CreateExerciseError.MaxFavoritesCount

                                                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue ->
                                                        CreateExerciseError.MaxCustomTagsForUser

                                                    else -> {
                                                        // Failure
                                                        NetworkServiceError.InvalidResponse(
                                                            statusCode,
                                                            rawError,
                                                            jsonObject,
                                                            parsedMessage,
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Returns so that only one callback is fired per response.
                                    callback(Result.failure(error))
                                    return
                                }
                                // Success!
                                callback(Result.success(result))
                            }

                            // Reached when no HTTP response was obtained, such as a DNS failure, a
                            // socket timeout or a cancelled call.
                            override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                // An UnknownHostException becomes CannotResolveHost, and a
                                // SocketTimeoutException becomes Timeout carrying the exception.
                                // Any other throwable is wrapped in a generic Failure.
                                val failureError = when (t) {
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

                                    else -> {
                                        NetworkServiceError.Failure(t)
                                    }
                                }
                                callback(Result.failure(failureError))
                            }
                        })
                    }
                }
                // Runs right after the availability check is started, so callRef holds the call
                // even when it is never enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // This catches only exceptions thrown synchronously while registering, building
                // the call or starting the checks. Exceptions in the later Retrofit callbacks are
                // outside this try.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
            .onFailure {
                // The refresh failure itself is only logged. The caller receives the original
                // error passed in at construction.
                Log.e("retrofit", "Could not refresh token")
                callback(Result.failure(error))
            }
    }
}
