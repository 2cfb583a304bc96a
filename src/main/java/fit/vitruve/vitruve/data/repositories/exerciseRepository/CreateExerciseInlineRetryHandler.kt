/*
 * Retries a failed create-exercise request once a token refresh has finished, reporting one
 * Result<ExerciseDto> through the stored callback. When the refresh succeeds, the handler
 * registers the new token and builds a createNewExercise call with it. It checks device
 * connectivity first and backend availability second, and only then enqueues the call. The
 * Retrofit response is mapped inline to the created ExerciseDto or to a typed error, using the
 * HTTP status and the JSON "message" field. The built call is handed back through the shared
 * callRef, and a failed refresh reports the original error passed in at construction.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseDto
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
 * Holds everything needed to rebuild the request. The error field is the failure that led to the
 * token refresh, and it is what gets reported if the refresh itself fails.
 */
private class CreateExerciseInlineRetryHandler(
        private val callback: (result: Result<ExerciseDto>) -> Unit,
        private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
        private val error: Throwable,
        private val repository: DefaultExerciseRepository,
        private val token: String,
        private val userId: String,
        private val newExerciseDto: NewExerciseDto,
) : (Result<String>) -> Unit {
    /**
     * Runs with the outcome of the token refresh. The callback fires during this call when the
     * device is offline or the refresh failed. Otherwise it fires later, from the availability
     * check or from Retrofit's callbacks.
     */
    override fun invoke(result: Result<String>) {
        val onResult = callback

        result.onSuccess { newIdToken ->
            @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
            try {
                // Registers the refreshed token through the dependency-injection helper before the
                // request is rebuilt with it.
                registerSingleton { FirebaseToken(newIdToken) }

                val bearerToken = BearerToken(newIdToken).toString()
                // The call is only created here and nothing is sent until enqueue below. On the
                // offline and backend-unreachable paths it is built but never sent.
                val call = repository.exerciseServiceDataSource
                        .createNewExercise(bearerToken, userId, newExerciseDto)

                when {
                    // This synchronous check runs first. When it fails, the backend check is
                    // skipped and the call is never enqueued.
                    !NetworkUtils().isNetworkAvailable() -> {
                        onResult(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                    }
                    else -> {
                        // The backend reachability check reports back asynchronously
                        getInjected<AvailabilityRepository>().isAvailable { available ->
                            if (!available) {
                                onResult(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            } else {
                                // Retrofit runs the request off the calling thread and invokes
                                // either onResponse or onFailure.
                                call.enqueue(object : Callback<ExerciseDto> {
                                    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                                    override fun onResponse(
                                            call: Call<ExerciseDto>,
                                            response: Response<ExerciseDto>
                                    ) {
                                        onResult(response.run {
                                            // The raw OkHttp status code drives every branch
                                            // below. 401 and 408 are decided without reading the
                                            // error body.
                                            val code = raw().code
                                            when {
                                                ExerciseDto::class == Unit::class && code in 200..299 -> {
                                                    Result.success(Unit as ExerciseDto)
                                                }
                                                // A 2xx response with a null body falls through to
                                                // the error handling. For example, a 204 with no
                                                // body has no readable message, so it ends as
                                                // InvalidResponse with code 204.
                                                body() != null && code in 200..299 -> {
                                                    Result.success(body()!!)
                                                }
                                                code == 401 -> Result.failure(AuthenticationError.Unauthorized)
                                                code == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                                                else -> {
                                                    // Reading the error body consumes it, so it is read
                                                    // once here and the same string is reused for the
                                                    // parse and for the error values.
                                                    val errorString = errorBody()?.string()
                                                    var jsonObject: JsonElement? = null
                                                    // If parsing fails or the root is not a JSON object,
                                                    // the exception is recorded in Crashlytics and both
                                                    // message and jsonObject end up null. A parsed
                                                    // object without a "message" field keeps jsonObject
                                                    // and leaves message null.
                                                    val message = try {
                                                        jsonObject = JsonParser.parseString(errorString)
                                                        jsonObject?.asJsonObject?.get("message")?.asString
                                                    } catch (e: Throwable) {
                                                        Firebase.crashlytics.recordException(e)
                                                        jsonObject = null
                                                        null
                                                    }
                                                    // Any 5xx becomes ServerError whether or not a
                                                    // message was found. For example, a 503 with body
                                                    // {"message":"x"} gives ServerError carrying the raw
                                                    // body and "x".
                                                    when (code) {
                                                        in 500..599 -> Result.failure(NetworkServiceError.ServerError(
                                                                errorString,
                                                                message,
                                                        ))
                                                        else -> {
                                                            // A non-5xx status such as 400 or 404 with no
                                                            // readable message becomes InvalidResponse, carrying
                                                            // the code, the raw body and any parsed JSON.
                                                            if (message == null) {
                                                                Result.failure(NetworkServiceError.InvalidResponse(code, errorString, jsonObject, null))
                                                            } else {
                                                                val error = when {
                                                                    // Both sides are uppercased, so this is a
                                                                    // case-insensitive prefix match. It is checked
                                                                    // first, so a message starting with the unauthorized
                                                                    // text wins over the other cases.
                                                                    message.uppercase()
                                                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                                                    -> {
                                                                        AuthenticationError.Unauthorized
                                                                    }
                                                                    // Only the message is uppercased here and the raw
                                                                    // value is used as it stands, so this case and the
                                                                    // ones below match only when that raw value is
                                                                    // itself upper case.
                                                                    message.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                                                        CreateExerciseError.MissingMandatoryFields
                                                                    }
                                                                    message.uppercase() == ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue -> {
                                                                        CreateExerciseError.LimitReachedExercise()
                                                                    }
                                                                    message.uppercase() == ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> {
                                                                        CreateExerciseError.MaxCustomTagsForUser
                                                                    }
                                                                    message.uppercase() == ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                                                                        CreateExerciseError.MaxFavoritesCount
                                                                    }
                                                                    else -> null
                                                                }
                                                                when {
                                                                    error != null -> Result.failure(error)
                                                                    else -> {
                                                                        // A message that matches none of the known texts is
                                                                        // kept in InvalidResponse alongside the code and
                                                                        // body.
                                                                        Result.failure(NetworkServiceError
                                                                                .InvalidResponse(code, errorString,
                                                                                        jsonObject, message))
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        })
                                    }

                                    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                        // Transport failures with no HTTP response are mapped to
                                        // errors. Host lookup failures and socket timeouts become
                                        // specific ConnectionError cases, and anything else
                                        // becomes a generic Failure.
                                        onResult(Result.failure(when (t) {
                                            is UnknownHostException -> {
                                                NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.CannotResolveHost(t))
                                            }
                                            is SocketTimeoutException -> {
                                                NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(t))
                                            }
                                            else -> NetworkServiceError.Failure(t)
                                        }))
                                    }
                                })
                            }
                        }
                    }
                }

                // This assignment is reached on the offline path as well. When the backend check
                // completes asynchronously, it can happen before the call is enqueued.
                callRef.element = call
            } catch (e: Throwable) {
                // This only catches exceptions thrown while this block runs synchronously. The
                // result is reported before the exception is recorded.
                onResult(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // The refresh failure itself is only logged under the "retrofit" tag. The caller
            // receives the error that led to the refresh.
            onResult(Result.failure(error))
        }
    }
}
