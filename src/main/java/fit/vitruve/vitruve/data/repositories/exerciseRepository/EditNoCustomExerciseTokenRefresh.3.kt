/*
 * Retries an edit of a non-custom exercise after a token refresh finishes, and maps every outcome
 * to one `Result<ExerciseDto>` passed to the stored callback. On a refreshed token it registers
 * that token, builds a new request with it, and checks device network and then backend
 * availability before enqueuing the request. HTTP responses are turned into successes or typed
 * errors by status code and by the JSON "message" in the error body. Transport failures become
 * connection errors. If the refresh itself failed, the callback gets the original error instead.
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
import retrofit2.Response

/**
 * Acts as a function over the token-refresh result. `error` is the failure that caused the
 * refresh, and `callRef` receives the retry call once it is built.
 */
class EditNoCustomExerciseTokenRefresh(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateNoCustomExerciseDto: UpdateNoCustomExerciseDto,
) : (Result<String>) -> Unit {

    /**
     * Exactly one of the two top-level branches runs, because a `Result` is either success or
     * failure.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()

            try {
                // Registers the fresh token for `FirebaseToken` before building the retry request.
                registerSingleton<FirebaseToken>(FirebaseTokenProvider(newToken))

                // The request carries the refreshed token as its bearer header. It is created
                // before the connectivity checks, so it is stored in `callRef` even when it is
                // never enqueued.
                val call = repository.exerciseServiceDataSource.editNoCustomExercise(
                    BearerToken(newToken).toString(),
                    exerciseId,
                    updateNoCustomExerciseDto
                )

                // With no device network, the callback gets `NetworkUnavailable` and nothing is
                // enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    (callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    ))
                } else {
                    // The availability answer arrives in a callback, so the enqueue below can
                    // happen after `invoke` has returned.
                    getInjected<AvailabilityRepository>().isAvailable { isAvailable ->
                        if (!isAvailable) {
                            (callback(Result.failure(NetworkServiceError.ConnectionError(
                                ConnectionFailure.BackendServerUnreachable
                            ))))
                            // An unreachable backend ends here with `BackendServerUnreachable`,
                            // and the request is not sent.
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<ExerciseDto> {
                            override fun onResponse(
                                call: Call<ExerciseDto>,
                                response: Response<ExerciseDto>
                            ) {
                                // The status code is read from the raw response so that every
                                // branch below can use it.
                                val responseCode = response.raw().code
                                // A body is kept only for successful responses, so a 2xx response
                                // with a null body still falls through to the status-code mapping.
                                val body = if (response.isSuccessful) response.body() else null

                                (callback(
                                    if (ExerciseDto::class == Unit::class && responseCode in 200..299) Result.success(
                                        Unit
                                    ) as Result<ExerciseDto>
                                    else body?.let {
                                        // Only a non-null body with a 2xx code becomes a success.
                                        if (responseCode in 200..299) Result.success(body)
                                        else null
                                    } ?: run {
                                        // Status 401 and status 408 are mapped directly, without
                                        // reading the error body.
                                        when (responseCode) {
                                            // A 408 has no exception behind it, so the timeout
                                            // carries a null cause.
                                            408 -> Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(null)
                                                )
                                            )
                                            // Status 401 means unauthorized regardless of what the
                                            // body says.
                                            401 -> Result.failure(AuthenticationError.Unauthorized)
                                            else -> {
                                                // The error body is read once here and reused both
                                                // as raw text and for JSON parsing.
                                                val errorBodyString = response.errorBody()?.string()

                                                // Unparseable error bodies are reported and treated as having no message
                                                var jsonElement: JsonElement?
                                                var message: String?
                                                try {
                                                    // A body that is valid JSON but not an object makes
                                                    // `asJsonObject` throw. The catch then clears
                                                    // `jsonElement` as well.
                                                    jsonElement = JsonParser.parseString(errorBodyString)
                                                    val responseBodyStructure =
                                                        jsonElement?.asJsonObject
                                                    message =
                                                        responseBodyStructure?.get("message")?.asString
                                                } catch (throwable: Throwable) {
                                                    // Parse failures are recorded, and both values are
                                                    // reset so the later errors carry no partial data.
                                                    Firebase.crashlytics.recordException(throwable)
                                                    jsonElement = null
                                                    message = null
                                                }

                                                // Any 5xx status becomes a server error holding the
                                                // raw body and the parsed message. For example, 503
                                                // with {"message":"down"} gives
                                                // `ServerError(errorMessage = the raw text, message
                                                // = "down")`.
                                                if (responseCode in 500..599) Result.failure(
                                                    NetworkServiceError.ServerError(
                                                        errorMessage = errorBodyString,
                                                        message = message,
                                                    )
                                                )
                                                else {
                                                    // A missing message, or one that matches no known
                                                    // value, falls through to the elvis and yields
                                                    // `InvalidResponse`. For example, a 404 whose
                                                    // message matches nothing gives
                                                    // `InvalidResponse(statusCode = 404, …)`.
                                                    message?.let { notNullMessage ->
                                                        if (notNullMessage.uppercase()
                                                                .startsWith(
                                                                    ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                                                )
                                                        ) return@let Result.failure(
                                                            AuthenticationError.Unauthorized
                                                        )

                                                        // The message is compared in uppercase against each
                                                        // raw value. Any unmatched message returns null from
                                                        // the `let` block.
                                                        val responseCodeErrorDomain: Throwable =
                                                            when (notNullMessage.uppercase()) {
                                                                ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                                                ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                                                ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                                                ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                                                else -> return@let null
                                                            }

                                                        Result.failure(
                                                            responseCodeErrorDomain
                                                        )
                                                    } ?: Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            statusCode = responseCode,
                                                            errorMessage = errorBodyString,
                                                            jsonData = jsonElement,
                                                            message = message,
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                                ))

                            }

                            // Transport failures are mapped by exception type: host-resolution
                            // errors, then timeouts, then everything else as a generic failure.
                            override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                (callback(
                                    if (t is UnknownHostException) Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.CannotResolveHost(t)
                                        )
                                    )
                                    else if (t is SocketTimeoutException) Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.Timeout(t)
                                        )
                                    )
                                    else Result.failure(NetworkServiceError.Failure(t))
                                ))
                            }
                        })
                    }
                }

                // This is reached as soon as the availability check is scheduled, before any
                // response arrives. An exception thrown earlier skips this assignment.
                callRef.element = call
            } catch (throwable: Throwable) {
                (callback(Result.failure(NetworkServiceError.Failure(throwable))))
                // The callback is notified before the exception from building or scheduling is
                // recorded.
                Firebase.crashlytics.recordException(throwable)
            }
        }
        // This runs only when the refresh failed. It reports the original `error`, not the refresh
        // exception.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
