/*
 * Handles the result of a token refresh by retrying a non-custom exercise edit with the new token
 * and reporting the outcome through one callback. On a refreshed token it registers a supplier for
 * the new FirebaseToken and builds the edit call with a bearer string. It then checks device
 * connectivity and backend availability before enqueueing that call. The Retrofit response becomes
 * either a success carrying the returned ExerciseDto or a typed error, chosen from the HTTP code
 * and the message field of the JSON error body. The created call is stored in callRef, and a
 * failed refresh passes on the original error unchanged.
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
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the result handler of a token refresh; error is the failure that led to the refresh and
 * is reported again only when the refresh itself fails.
 */
internal class TokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateNoCustomExerciseDto: UpdateNoCustomExerciseDto
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        result.onSuccess { newToken: String ->
            try {
                // Registers a supplier under the FirebaseToken type that builds a FirebaseToken
                // from newToken each time it is invoked.
                registerSingleton(FirebaseToken::class, NewTokenSupplier(newToken))
                // Builds the call with the refreshed token turned into a bearer string; nothing is
                // sent until the call is enqueued below.
                val response = repository.exerciseServiceDataSource.editNoCustomExercise(
                    BearerToken(newToken).toString(), exerciseId, updateNoCustomExerciseDto
                )
                // The call object already exists at this point, but with no network it is never
                // enqueued and the callback gets NetworkUnavailable.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // The enqueue happens only inside this availability callback, so an
                    // unreachable backend ends the flow with BackendServerUnreachable and no
                    // request is sent.
                    availabilityRepository.isAvailable { available: Boolean ->
                        if (!available) {
                            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }

                        response.enqueue(object : Callback<ExerciseDto> {
                            override fun onResponse(
                                call: Call<ExerciseDto>,
                                response: Response<ExerciseDto>
                            ) {
                                // The code comes from the raw response, and the body is read only
                                // for successful responses, so any error response falls through to
                                // the mapping below.
                                val code = response.raw().code
                                val body = if (response.isSuccessful) response.body() else null
                                // Unit-typed responses succeed without a body
                                if (ExerciseDto::class.java == Unit::class.java && code in 200..299) {
                                    @Suppress("CAST_NEVER_SUCCEEDS")
                                    callback(Result.success(Unit as ExerciseDto))
                                    return
                                }
                                // A 2xx with a null body is not treated as success; it continues
                                // into the code mapping below.
                                if (body != null && code in 200..299) {
                                    callback(Result.success(body))
                                    return
                                }
                                // 401 and 408 are mapped directly without reading the error body;
                                // every other code parses the body first.
                                val failure: Result<ExerciseDto> = when (code) {
                                    401 -> Result.failure(AuthenticationError.Unauthorized)
                                    408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                                    else -> {
                                        val errorString = response.errorBody()?.string()
                                        var element: JsonElement?
                                        var message: String?
                                        try {
                                            // A body that cannot be parsed, or that is not a JSON
                                            // object, throws here, and the catch records it and
                                            // clears both element and message. A missing message
                                            // field just yields null without throwing.
                                            element = JsonParser.parseString(errorString)
                                            message = element?.asJsonObject?.get("message")?.asString
                                        } catch (t: Throwable) {
                                            Firebase.crashlytics.recordException(t)
                                            element = null
                                            message = null
                                        }
                                        // Any 5xx becomes ServerError whatever the message, e.g. a
                                        // 503 with body {"message":"x"} gives ServerError(body,
                                        // "x").
                                        if (code in 500..599) {
                                            Result.failure(NetworkServiceError.ServerError(errorString, message))
                                        } else if (message == null) {
                                            // A non-5xx error without a readable message keeps the
                                            // raw body and the parsed element for the caller.
                                            Result.failure(NetworkServiceError.InvalidResponse(code, errorString, element, null))
                                        } else if (message.uppercase(Locale.ROOT)
                                                .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                                        ) {
                                            // The prefix match ignores case, so a message that
                                            // starts with the UNAUTHORIZED raw value and then has
                                            // extra text still maps to Unauthorized, the same as
                                            // an HTTP 401.
                                            Result.failure(AuthenticationError.Unauthorized)
                                        } else {
                                            // Matches exactly on the message upper-cased with
                                            // Locale.ROOT, which avoids locale-specific casing
                                            // such as the Turkish dotted I. Unmatched messages
                                            // fall back to InvalidResponse with the message kept.
                                            val mappedError: Throwable? = when (message.uppercase(Locale.ROOT)) {
                                                ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                                ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                                ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                                ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                                else -> null
                                            }
                                            if (mappedError != null) {
                                                Result.failure(mappedError)
                                            } else {
                                                Result.failure(NetworkServiceError.InvalidResponse(code, errorString, element, message))
                                            }
                                        }
                                    }
                                }
                                // The success branches return early, so this line is reached only
                                // for failures and each response triggers exactly one callback.
                                callback(failure)
                            }

                            // Transport failures with no HTTP response are split by exception
                            // type: DNS failure, socket timeout, or a generic Failure wrapping the
                            // throwable.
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
                // Stores the created call even on paths where it is never enqueued, so whoever
                // holds callRef can reach it after this handler returns.
                callRef.element = response
            } catch (t: Throwable) {
                // Any exception thrown while registering the token or building the call reaches
                // the callback as Failure and is also recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }.onFailure {
            // A failed refresh sends the original error rather than the refresh failure, so the
            // caller sees the error that led to the refresh.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
