/*
 * Retries an edit of a non-custom exercise after a token refresh finishes, and turns the outcome
 * into a Result for the caller's callback. When the refreshed token arrives, it is registered for
 * injection and a new edit request is built with it. Device network and backend availability are
 * checked before that request is enqueued. HTTP responses are mapped to typed errors first by
 * status code and then by the JSON "message" field of the error body. Transport failures are
 * mapped by exception type, and if the refresh itself failed, the original error passed in is
 * reported instead.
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
import retrofit2.Call
import retrofit2.Callback

/**
 * Holds what is needed to replay the edit: the exercise id and DTO, the repository whose data
 * source builds the call, the original error to fall back on, and the shared Ref that receives the
 * replacement call.
 */
class TokenRefreshHandler(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateNoCustomExerciseDto: UpdateNoCustomExerciseDto
) : (Result<String>) -> Unit {
    /**
     * The retry runs only on a successful refresh. A failed refresh skips straight to the final
     * check and reports the stored error.
     */
    override fun invoke(newToken: Result<String>) {
        if (newToken.isSuccess) {
            try {
                val safeToken = newToken.getOrThrow()
                // Registers a factory for FirebaseToken that wraps the refreshed value, so
                // FirebaseToken is tied to the new token rather than the old one.
                registerSingleton(FirebaseToken::class, FirebaseTokenFactory(safeToken))

                // The call is only built here, not sent. It is created before the availability
                // checks, so callRef receives it even when those checks fail and it is never
                // enqueued.
                val newResponse = repository.exerciseServiceDataSource.editNoCustomExercise(
                    BearerToken(safeToken).toString(),
                    exerciseId,
                    updateNoCustomExerciseDto
                )

                // With no network, this reports NetworkUnavailable without asking whether the
                // backend is available.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // Backend availability arrives through a callback. The request is enqueued
                    // only inside that callback, and only when available is true.
                    availabilityRepository.isAvailable { available ->
                        if (!available) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            // Leaves only the lambda, so the unreachable case produces a single
                            // callback and sends no request.
                            return@isAvailable
                        }
                        newResponse.enqueue(object : Callback<ExerciseDto> {
                            override fun onResponse(
                                call: Call<ExerciseDto>,
                                response: retrofit2.Response<ExerciseDto>
                            ) {
                                val status = response.raw().code
                                // The body is read only for 2xx responses. For any other status,
                                // data stays null and the error body is examined instead.
                                val data = if (response.isSuccessful) response.body() else null
                                // A Unit response type has no body, so a 2xx status alone counts as success
                                val result: Result<ExerciseDto> =
                                    if (ExerciseDto::class == Unit::class && status in 200..299) {
                                        Result.success(Unit as ExerciseDto)
                                    } else {
                                        when {
                                            // Any non-2xx status, or a 2xx response with no body,
                                            // comes here. For example, a 204 with an empty body
                                            // falls through to the else branch with status 204.
                                            data == null || status !in 200..299 -> {
                                                val failure = when (status) {
                                                    // A 401 maps to Unauthorized without the body being
                                                    // looked at.
                                                    401 -> AuthenticationError.Unauthorized

                                                    // A 408 becomes a timeout with a null cause, because
                                                    // a response carries no exception.
                                                    408 -> NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(null)
                                                    )

                                                    else -> {
                                                        // The error body string is read once here and reused
                                                        // by every error type built below.
                                                        val responseBody = response.errorBody()?.string()
                                                        var message: String? = null
                                                        var messageObj: JsonElement? = null
                                                        // Any parse problem is recorded and leaves both
                                                        // message and messageObj null. This includes a body
                                                        // that is not JSON, a root that is not an object, or
                                                        // a message that is not a string.
                                                        try {
                                                            messageObj = JsonParser.parseString(
                                                                responseBody
                                                            )
                                                            message =
                                                                messageObj.asJsonObject.get("message")?.asString
                                                        } catch (e: Throwable) {
                                                            Firebase.crashlytics.recordException(e)
                                                            messageObj = null
                                                            message = null
                                                        }
                                                        when {
                                                            // The 5xx check comes before any message check, so a
                                                            // 500 whose message starts with the unauthorized
                                                            // marker is still a ServerError.
                                                            status in 500..599 -> {
                                                                NetworkServiceError.ServerError(
                                                                    responseBody,
                                                                    message
                                                                )
                                                            }

                                                            // Without a usable message, the status, the raw body
                                                            // and any parsed JSON are kept in the error.
                                                            message == null -> {
                                                                NetworkServiceError.InvalidResponse(
                                                                    status,
                                                                    responseBody,
                                                                    messageObj,
                                                                    null,
                                                                )
                                                            }

                                                            // Case-insensitive prefix match against the
                                                            // unauthorized marker, so longer messages that begin
                                                            // with it also count as authentication errors.
                                                            message.uppercase()
                                                                .startsWith(
                                                                    ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                                                ) -> {
                                                                AuthenticationError.Unauthorized
                                                            }

                                                            else -> {
                                                                val errorType =
                                                                    NetworkServiceError.InvalidResponse(
                                                                        status,
                                                                        responseBody,
                                                                        messageObj,
                                                                        message,
                                                                    )
                                                                // Only the message is upper-cased here, so each case
                                                                // matches only when that upper-cased text equals the
                                                                // rawValue exactly as written. Messages that match
                                                                // no case become InvalidResponse with the message
                                                                // kept.
                                                                when (message.uppercase()) {
                                                                    ErrorMessage.NO_EXERCISE_DATA.rawValue ->
                                                                        UpdateExercisesError.NoExerciseData()

                                                                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                                                        UpdateExercisesError.NotEnoughPermissions()

                                                                    ErrorMessage.EXERCISE_NOT_FOUND.rawValue ->
                                                                        UpdateExercisesError.ExerciseNotFound()

                                                                    // The create-exercise limits are mapped here as
                                                                    // well, so this edit path can report them too.
                                                                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue ->
                                                                        CreateExerciseError.MaxCustomTagsForUser

                                                                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue ->
                                                                        CreateExerciseError.MaxFavoritesCount

                                                                    else -> errorType
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // Reports the failure, then returns from onResponse,
                                                // so the callback(result) below is skipped and the
                                                // caller is notified once.
                                                callback(Result.failure(failure))
                                                return
                                            }

                                            else -> {
                                                // Reached only when the body is non-null and the
                                                // status is 2xx.
                                                Result.success(data)
                                            }
                                        }
                                    }
                                callback(result)
                            }

                            // Transport failures are mapped by exception type. DNS failures and
                            // socket timeouts get their own ConnectionFailure cases carrying the
                            // exception, and everything else becomes a generic Failure.
                            override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                val failure = when (t) {
                                    is UnknownHostException -> {
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.CannotResolveHost(
                                                t
                                            )
                                        )
                                    }

                                    is SocketTimeoutException -> {
                                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                    }

                                    else -> {
                                        NetworkServiceError.Failure(t)
                                    }
                                }
                                callback(Result.failure(failure))
                            }
                        })
                    }
                }
                // Runs as soon as isAvailable returns, whether or not availability has been
                // reported yet or the request has been enqueued.
                callRef.element = newResponse
            } catch (e: Throwable) {
                // Any exception thrown while registering the token, building the call or starting
                // the availability check is reported as a Failure and recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
                return
            }
        }

        // This is true only for a failed refresh. The success path either finishes without
        // reaching an exception here or returns from the catch block above.
        if (newToken.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The caller receives the error that triggered the refresh, not the exception from the
            // refresh itself.
            callback(Result.failure(error))
        }
    }
}
