/*
 * Retries a non-custom exercise edit after a forced token refresh and turns the outcome into a
 * Result for the caller. On a successful refresh it registers an ExerciseTokenSupplier for the new
 * token as the FirebaseToken singleton and builds a fresh edit call with that token. It then
 * checks device network and backend availability before enqueueing, and the Retrofit callback maps
 * HTTP codes, JSON error messages and transport exceptions onto the app's error types. The new
 * call replaces the old one in the shared callRef. If the refresh fails, the error that triggered
 * the refresh is reported instead.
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
import fit.vitruve.vitruve.data.models.exercise.UpdateNoCustomExerciseDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements (Result<String>) -> Unit so it can be handed to refreshToken as the completion
 * listener. error is the failure that caused the refresh, and it is what the caller receives if
 * the refresh itself fails.
 */
internal class EditNoCustomExerciseTokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val dto: UpdateNoCustomExerciseDto
) : (Result<String>) -> Unit {
    /**
     * A Result is either a success or a failure, so either the success block below acts or the
     * failure branch of the trailing when does, never both.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registering the supplier first means later lookups of FirebaseToken yield the
                // refreshed token, whether or not this retry succeeds.
                registerSingleton(FirebaseToken::class, ExerciseTokenSupplier(newToken))
                // The token field is not used for the retry; the request carries the new token,
                // formatted by BearerToken.
                val newCall = repository.exerciseServiceDataSource.editNoCustomExercise(
                    BearerToken(newToken).toString(),
                    exerciseId,
                    dto
                )
                val utils = NetworkUtils()
                // Device connectivity is checked before the backend is asked. Without a network
                // the retry is never enqueued and the caller gets NetworkUnavailable.
                if (!utils.isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    val availabilityRepo = getInjected(AvailabilityRepository::class)
                    // Availability is reported through this listener, so the enqueue and every
                    // result below happen inside it, possibly after invoke has returned.
                    availabilityRepo.isAvailable({ available: Boolean ->
                        if (available) {
                            newCall.enqueue(object : Callback<ExerciseDto> {
                                override fun onResponse(
                                    call: Call<ExerciseDto>,
                                    response: Response<ExerciseDto>
                                ) {
                                    // The code comes from the raw OkHttp response, so it exists
                                    // for both successful and error responses. The body is read
                                    // only for successful ones, so error responses reach the
                                    // mapping below with body null.
                                    val httpCode = response.raw().code
                                    val isSuccessful = response.isSuccessful
                                    val body = if (isSuccessful) response.body() else null
                                    val responseType: KClass<*> = ExerciseDto::class
                                    if (responseType == Unit::class && httpCode in 200..299) {
                                        @Suppress("CAST_NEVER_SUCCEEDS")
                                        callback(Result.success(Unit as ExerciseDto))
                                    } else if (body != null && httpCode in 200..299) {
                                        callback(Result.success(body))
                                    } else {
                                        // 401 and 408 are mapped before the error body is read, so
                                        // their payload is never parsed.
                                        when (httpCode) {
                                            401 -> {
                                                callback(
                                                    Result.failure(
                                                        AuthenticationError.Unauthorized
                                                    )
                                                )
                                            }
                                            408 -> {
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                                    )
                                                )
                                            }
                                            else -> {
                                                // string() consumes the body stream. The text is
                                                // therefore read once here and reused both for the
                                                // JSON parse and for the error values built below.
                                                val errorBody =
                                                    response.errorBody()?.string()
                                                var messageString: String? = null
                                                // A body that is JSON but not an object makes
                                                // asJsonObject throw, which lands in the catch and
                                                // leaves both the message and the element null. An
                                                // object without a message key just yields a null
                                                // message while keeping the element.
                                                val jsonElement: JsonElement? = try {
                                                    val element: JsonElement? =
                                                        JsonParser.parseString(errorBody)
                                                    messageString = element?.asJsonObject?.get("message")?.asString
                                                    element
                                                } catch (e: Throwable) {
                                                    Firebase.crashlytics.recordException(e)
                                                    messageString = null
                                                    null
                                                }
                                                // Server-side codes take precedence over any
                                                // message: a 503 with a parseable message still
                                                // becomes ServerError, carrying the raw body and the
                                                // message if one was found.
                                                when (httpCode) {
                                                    in 500..599 -> {
                                                        callback(
                                                            Result.failure(
                                                                NetworkServiceError.ServerError(
                                                                    errorBody,
                                                                    messageString
                                                                )
                                                            )
                                                        )
                                                    }
                                                    else -> {
                                                        // With no usable message, the raw body and any
                                                        // parsed element are still attached. For example, a
                                                        // 404 whose body is not a JSON object becomes
                                                        // InvalidResponse(404, body, null, null).
                                                        if (messageString == null) {
                                                            callback(
                                                                Result.failure(
                                                                    NetworkServiceError.InvalidResponse(
                                                                        httpCode,
                                                                        errorBody,
                                                                        jsonElement,
                                                                        null
                                                                    )
                                                                )
                                                            )
                                                        } else {
                                                            // Branches are tried top to bottom and the first
                                                            // match wins. Only the Unauthorized case uppercases
                                                            // both sides and matches by prefix; the others
                                                            // compare the uppercased message for equality
                                                            // against the raw value exactly as it is defined.
                                                            when {
                                                                messageString.uppercase()
                                                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                                                                    callback(
                                                                        Result.failure(
                                                                            AuthenticationError.Unauthorized
                                                                        )
                                                                    )
                                                                }
                                                                messageString.uppercase() ==
                                                                        ErrorMessage.NO_EXERCISE_DATA.rawValue -> {
                                                                    callback(
                                                                        Result.failure(
                                                                            UpdateExercisesError.NoExerciseData()
                                                                        )
                                                                    )
                                                                }
                                                                messageString.uppercase() ==
                                                                        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> {
                                                                    callback(
                                                                        Result.failure(
                                                                            UpdateExercisesError.NotEnoughPermissions()
                                                                        )
                                                                    )
                                                                }
                                                                messageString.uppercase() ==
                                                                        ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> {
                                                                    callback(
                                                                        Result.failure(
                                                                            UpdateExercisesError.ExerciseNotFound()
                                                                        )
                                                                    )
                                                                }
                                                                messageString.uppercase() ==
                                                                        ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> {
                                                                    callback(
                                                                        Result.failure(
                                                                            CreateExerciseError.MaxCustomTagsForUser
                                                                        )
                                                                    )
                                                                }
                                                                messageString.uppercase() ==
                                                                        ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                                                                    callback(
                                                                        Result.failure(
                                                                            CreateExerciseError.MaxFavoritesCount
                                                                        )
                                                                    )
                                                                }
                                                                else -> {
                                                                    // A message that matches no known value is kept as
                                                                    // received. For example, a 409 whose message is "x"
                                                                    // becomes InvalidResponse(409, body, element, "x").
                                                                    callback(
                                                                        Result.failure(
                                                                            NetworkServiceError.InvalidResponse(
                                                                                httpCode,
                                                                                errorBody,
                                                                                jsonElement,
                                                                                messageString
                                                                            )
                                                                        )
                                                                    )
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Transport failures arrive without any HTTP response, so they are
                                // classified by exception type. Any type other than the two below
                                // is wrapped unchanged in Failure.
                                override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                    when (t) {
                                        is UnknownHostException -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                                )
                                            )
                                        }
                                        is SocketTimeoutException -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                                )
                                            )
                                        }
                                        else -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.Failure(t)
                                                )
                                            )
                                        }
                                    }
                                }
                            })
                        } else {
                            // When the backend is unreachable, the refreshed call is built but
                            // never sent.
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                                )
                            )
                        }
                    })
                }
                // This runs right after the availability request is made, not after it answers,
                // and it also runs when the network was unavailable. callRef therefore points to
                // the new call even if that call is never enqueued.
                callRef.element = newCall
            } catch (exception: Throwable) {
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(exception)
                    )
                )
                Firebase.crashlytics.recordException(exception)
            }
        }
        // Only a failed refresh reaches the else branch. It logs under the tag retrofit and
        // reports the original triggering error, not the refresh failure.
        when (result.exceptionOrNull()) {
            null -> {}
            else -> {
                Log.e(
                    "retrofit",
                    "Could not refresh token"
                )
                callback(
                    Result.failure(error)
                )
            }
        }
    }
}
