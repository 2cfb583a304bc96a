/*
 * Handles the outcome of a token refresh by retrying the exercise templates request with the new
 * token and reporting the result through the callback. On success it registers the token, builds a
 * new call with a bearer header and checks device connectivity and then backend availability. Only
 * if both checks pass does it enqueue the call. The HTTP response or transport failure is then
 * mapped to a success list or to a typed error. If the refresh failed, the error given to the
 * constructor is reported instead. The shared call reference is pointed at the new call so its
 * holder sees the retried request.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The callback receives the single final result of the retry. The call reference is shared with
 * the caller and is overwritten with the new request. The error is what gets reported when the
 * refresh itself fails.
 */
class CreateExerciseFromTemplateTokenRefreshHandler(private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit, private val call: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>?>, private val error : Throwable, private val repository: DefaultExerciseRepository, private val token: String) : (Result<String>) -> Unit {
    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            try {
                val newToken = tokenResult.getOrThrow()
                // Registers a supplier that builds a FirebaseToken from the refreshed value, so
                // later lookups through the injection helpers get the new token rather than the
                // expired one.
                registerSingleton(FirebaseToken::class, { FirebaseToken(newToken) })

                val bearerToken = BearerToken(newToken)

                // The call is built before any connectivity check, so it exists and is stored in
                // the shared reference even when it is never enqueued.
                val newCall =
                    repository.exerciseServiceDataSource.exercisesTemplates(bearerToken.toString())

                // Device connectivity is checked first because it needs no request. The backend
                // availability probe only runs when the device is online.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // The availability result arrives in a callback, so the enqueue and every
                    // later callback invocation happen inside it rather than in this method's own
                    // flow.
                    getInjected(AvailabilityRepository::class).isAvailable { result ->
                        if (!result) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        } else {
                            newCall.enqueue(object : Callback<List<ExerciseTemplateDto>> {
                                override fun onResponse(
                                    call: Call<List<ExerciseTemplateDto>>,
                                    response: Response<List<ExerciseTemplateDto>>
                                ) {
                                    // The status comes from the raw OkHttp response so every
                                    // branch below can match on the same integer code.
                                    val status = response.raw().code
                                    // The body is read only for 2xx responses. Any other status
                                    // leaves it null and goes to the error mapping.
                                    val body = if (response.isSuccessful) {
                                        response.body()
                                    } else {
                                        null
                                    }

                                    // Unit-typed endpoints succeed without a body
                                    if (Unit::class == List::class && status in 200..299) {
                                        @Suppress("UNCHECKED_CAST")
                                        callback(
                                            Result.success(
                                                Unit as List<ExerciseTemplateDto>
                                            )
                                        )
                                        return
                                    }

                                    // A 2xx response with a null body, such as 204, does not
                                    // return here. Its errorBody() is null, so parsing fails and
                                    // is recorded, and it ends as InvalidResponse with status 204
                                    // and no description.
                                    if (body != null && status in 200..299) {
                                        callback(Result.success(body))
                                        return
                                    }

                                    // Statuses 401 and 408 are mapped without reading the error
                                    // body. All other statuses go through the parsing branch.
                                    val exception = when (status) {
                                        401 -> AuthenticationError.Unauthorized
                                        // A 408 is reported as a timeout with no cause, because no
                                        // Throwable exists for an HTTP-level timeout.
                                        408 -> NetworkServiceError.ConnectionError(
                                            ConnectionFailure.Timeout(
                                                null
                                            )
                                        )

                                        else -> {
                                            // The error body is read once into a string, and that
                                            // string is used both for parsing and as the raw
                                            // message in the errors.
                                            val errorMessage: String? = response.errorBody()?.string()
                                            var errorJson: JsonElement? = null
                                            var errorDescription: String? = null

                                            try {
                                                errorJson = JsonParser.parseString(errorMessage)
                                                // Reads the top-level "message" field as the
                                                // description. A missing field gives null.
                                                errorDescription = errorJson?.asJsonObject?.get("message")?.asString
                                            } catch (jsonParseError: Throwable) {
                                                // Any parse problem is recorded and both values are
                                                // reset to null, so the mapping continues as if no
                                                // description was present. This includes a null
                                                // body, invalid JSON, a body that is not an object,
                                                // or a non-string message.
                                                Firebase.crashlytics.recordException(
                                                    jsonParseError
                                                )
                                                errorJson = null
                                                errorDescription = null
                                            }
                                            when {
                                                // Any 5xx status, for example 503, becomes
                                                // ServerError whatever the body says. Both the raw
                                                // text and any parsed description are kept.
                                                status in 500..599 -> NetworkServiceError.ServerError(
                                                    errorMessage,
                                                    errorDescription
                                                )

                                                // A non-5xx status without a readable description,
                                                // for example 400 with a JSON body lacking
                                                // "message", becomes InvalidResponse carrying the
                                                // parsed JSON.
                                                errorDescription == null -> NetworkServiceError.InvalidResponse(
                                                    status = status,
                                                    errorMessage = errorMessage,
                                                    json = errorJson,
                                                    description = null
                                                )

                                                // The unauthorized check is a case-insensitive
                                                // prefix match, so a description that only begins
                                                // with that message still counts as unauthorized.
                                                errorDescription.uppercase()
                                                    .startsWith(
                                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                                    ) -> AuthenticationError.Unauthorized

                                                else -> {
                                                    // The upper-cased description must equal a rawValue
                                                    // exactly. Unlike the prefix check above, the
                                                    // rawValue itself is not upper-cased here.
                                                    val errorMsg = when (errorDescription.uppercase()) {
                                                        ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                                                        ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                                                        ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                                                        else -> null
                                                    }
                                                    // These branches call the callback and return
                                                    // directly, so they skip the shared failure call at
                                                    // the end of onResponse.
                                                    if (errorMsg != null) {
                                                        callback(Result.failure(errorMsg))
                                                        return
                                                    } else {
                                                        callback(
                                                            Result.failure(
                                                                NetworkServiceError.InvalidResponse(
                                                                    status = status,
                                                                    errorMessage = errorMessage,
                                                                    json = errorJson,
                                                                    description = errorDescription
                                                                )
                                                            )
                                                        )
                                                        return
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Reached only for the 401, 408, 5xx, missing-description and
                                    // unauthorized-prefix cases. All other paths have already
                                    // returned.
                                    callback(Result.failure(exception))
                                }

                                override fun onFailure(
                                    call: Call<List<ExerciseTemplateDto>>,
                                    t: Throwable
                                ) {
                                    // Transport failures are split by exception type: a DNS
                                    // failure and a socket timeout get their own connection
                                    // errors, and everything else is wrapped as a generic Failure.
                                    when (t) {
                                        is UnknownHostException -> callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.CannotResolveHost(t)
                                                )
                                            )
                                        )

                                        is SocketTimeoutException -> callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(t)
                                                )
                                            )
                                        )

                                        else -> callback(Result.failure(NetworkServiceError.Failure(t)))
                                    }
                                }
                            })
                        }
                    }

                }
                // Points the shared reference at the retried call whenever setup gets this far,
                // including when a connectivity check has already reported failure.
                call.element = newCall
            } catch (e: Throwable) {
                // Only exceptions thrown synchronously during setup land here. Errors inside the
                // asynchronous response callbacks are mapped above instead.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        // A successful Result has no exception, so only one of the two blocks runs for a given
        // refresh result.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The original request error is reported, not the refresh exception, so the caller
            // sees the failure that started the refresh.
            callback(Result.failure(error))
        }

    }

}
