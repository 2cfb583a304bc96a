/*
 * Takes the result of a token refresh and retries an edit of a non-custom exercise. On success it
 * registers the new token, builds the edit call with a bearer header, checks device connectivity
 * and then backend availability, and enqueues the call. Every outcome reaches the caller through
 * the callback as a Result, with HTTP statuses and error-body messages mapped to typed errors. If
 * the refresh fails, the caller gets back the error it was built with. Any exception while setting
 * up the retry is reported as a failure and recorded to Crashlytics.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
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
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * The error field is the failure that triggered the refresh. It is only delivered when the refresh
 * itself fails. The repository supplies the data source used for the retried request.
 */
class TokenRefreshResultHandler(
    private val callback: (Result<Any>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateDto: UpdateNoCustomExerciseDto,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked just above.
            val newToken = result.getOrThrow()

            try {
                // Registers a factory for FirebaseToken so that later lookups of that type build
                // tokens from the refreshed string.
                registerSingleton(
                    FirebaseToken::class,
                    FirebaseTokenFactory(newToken)
                )
                // The call is only built here and not executed. It is created even when the checks
                // below fail, so it still ends up stored in callRef.
                val call = this.repository.exerciseServiceDataSource.editNoCustomExercise(
                    BearerToken(newToken).toString(),
                    this.exerciseId,
                    this.updateDto
                )

                // Device connectivity is checked first. Only when it passes is the backend
                // availability lookup made.
                val isNetworkAvailable = NetworkUtils().isNetworkAvailable()
                if (!isNetworkAvailable) {
                    this.callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                        )
                    )
                } else {
                    // The retry is enqueued only inside this callback, and only when it reports
                    // the backend as available.
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            this.callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                                )
                            )
                            // Returning here skips the enqueue, so an unreachable backend produces
                            // exactly one failure callback and no request.
                            return@isAvailable
                        }

                        // Retrofit runs the request asynchronously and delivers the outcome to
                        // exactly one of onResponse or onFailure.
                        call.enqueue(object : Callback<ExerciseDto> {
                            override fun onResponse(
                                call: Call<ExerciseDto>,
                                response: Response<ExerciseDto>,
                            ) {
                                // The status code from the raw OkHttp response drives every branch
                                // below.
                                val code = response.raw().code
                                // The body is only read for successful responses. A 2xx response
                                // without a body still leaves it null and falls into the failure
                                // branch.
                                val body = if (response.isSuccessful) response.body() else null
                                // A Unit response type has no body, so any 2xx status counts as success
                                if (ExerciseDto::class == Unit::class && code in 200..299) {
                                    this@TokenRefreshResultHandler.callback(
                                        Result.success(Unit as ExerciseDto)
                                    )
                                    return
                                }
                                // Any non-2xx status, or a 2xx with a null body, is mapped to
                                // exactly one failure before returning.
                                if (body == null || code !in 200..299) {
                                    this@TokenRefreshResultHandler.callback(
                                        Result.failure(
                                            if (code == 401) {
                                                // A 401 maps straight to Unauthorized, whatever the
                                                // error body contains.
                                                AuthenticationError.Unauthorized
                                            } else if (code == 408) {
                                                // A 408 is treated as a timeout with no underlying
                                                // exception attached.
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(
                                                        null
                                                    )
                                                )
                                            } else {
                                                // The error body is read as a string once and reused
                                                // both for parsing and inside the error values.
                                                val errorBody = response.errorBody()?.string()
                                                // Gives the parsed JSON element paired with its
                                                // top-level "message" string. The message is null
                                                // when the body is not a JSON object with that
                                                // field.
                                                val (errorElement, errorMessage) = try {
                                                    val element = JsonParser.parseString(errorBody)
                                                    element to element
                                                        ?.asJsonObject?.get("message")?.asString
                                                } catch (e: Throwable) {
                                                    // A body that fails to parse is recorded and treated
                                                    // as having no element and no message.
                                                    Firebase.crashlytics
                                                        .recordException(e)
                                                    null to null
                                                }

                                                // Server errors are checked before the message. For
                                                // example, a 503 with a body whose message is
                                                // "NO_EXERCISE_DATA" still becomes ServerError and
                                                // never a typed update error.
                                                if (code in 500..599) {
                                                    NetworkServiceError.ServerError(
                                                        errorBody,
                                                        errorMessage
                                                    )
                                                } else if (errorMessage == null) {
                                                    // For example, a 404 with a non-JSON body gives
                                                    // InvalidResponse(404, body, null, null).
                                                    NetworkServiceError.InvalidResponse(
                                                        code,
                                                        errorBody,
                                                        errorElement,
                                                        null
                                                    )
                                                } else {
                                                    // This is a case-insensitive prefix match. A message
                                                    // such as "unauthorized: token expired" maps to
                                                    // Unauthorized if it starts with the UNAUTHORIZED
                                                    // raw value.
                                                    if (errorMessage.uppercase()
                                                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                                                    ) {
                                                        AuthenticationError.Unauthorized
                                                    } else {
                                                        // The uppercased message must equal a raw value
                                                        // exactly. No prefix or partial match is used here.
                                                        when (errorMessage.uppercase()) {
                                                            ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                                            ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                                            ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                                            ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                                            else -> {
                                                                // An unrecognised message produces no error value
                                                                // for the outer failure. This branch reports
                                                                // InvalidResponse itself, including the message, and
                                                                // returns from onResponse so the callback fires only
                                                                // once.
                                                                this@TokenRefreshResultHandler.callback(
                                                                    Result.failure(
                                                                        NetworkServiceError.InvalidResponse(
                                                                            code,
                                                                            errorBody,
                                                                            errorElement,
                                                                            errorMessage
                                                                        )
                                                                    )
                                                                )

                                                                return
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        )
                                    )

                                    return
                                }

                                // Only reached with a non-null body and a 2xx status.
                                this@TokenRefreshResultHandler.callback(
                                    Result.success(body)
                                )
                            }

                            override fun onFailure(
                                call: Call<ExerciseDto>,
                                t: Throwable,
                            ) {
                                // Transport failures are split so callers can tell DNS failures
                                // and timeouts apart from other errors.
                                when (t) {
                                    is UnknownHostException -> {
                                        this@TokenRefreshResultHandler.callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(t)
                                                )
                                            )
                                        )
                                    }

                                    is SocketTimeoutException -> {
                                        this@TokenRefreshResultHandler.callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(t)
                                                )
                                            )
                                        )
                                    }

                                    else -> {
                                        this@TokenRefreshResultHandler.callback(
                                            Result.failure(
                                                NetworkServiceError.Failure(t)
                                            )
                                        )
                                    }
                                }
                            }
                        })
                    }
                }

                // Publishes the built call through the shared reference so the code holding
                // callRef can reach it. This assignment is skipped if anything above throws.
                this.callRef.element = call
            } catch (e: Throwable) {
                // Any exception thrown while registering, building or enqueuing is delivered as a
                // generic Failure and also recorded.
                this.callback(
                    Result.failure(
                        NetworkServiceError.Failure(e)
                    )
                )
                Firebase.crashlytics.recordException(e)
            }
        } else if (result.exceptionOrNull() != null) {
            // A failed refresh returns the original error instead of the refresh exception, so
            // callers see the failure that started the retry.
            Log.e("retrofit", "Could not refresh token")
            this.callback(Result.failure(this.error))
        }
    }
}
