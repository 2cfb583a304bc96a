/*
 * Builds the continuation that runs after a token refresh for a create-exercise request. When the
 * refresh succeeds, it registers the new token and builds the Retrofit call with it. It then
 * checks device connectivity and, inside the availability callback, backend reachability before
 * enqueuing; each early exit reports a ConnectionError through callback. The enqueued Callback
 * turns the status code, body and parsed error JSON into a Result of ExerciseDto or a typed error,
 * and turns transport exceptions into ConnectionError or Failure. The call is exposed through
 * callRef, and a failed refresh passes the original error on.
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
 * Same flow as CreateExerciseTokenHandler, but the response is mapped inline rather than through
 * CreateExerciseCallback.
 */
fun CreateExerciseRetryTokenHandler(
    token: String,
    userId: String,
    newExerciseDto: NewExerciseDto,
    callback: (Result<ExerciseDto>) -> Unit,
    callRef: Ref.ObjectRef<Call<ExerciseDto>>,
    repository: DefaultExerciseRepository,
    error: Throwable
): (Result<String>) -> Unit = { result ->
    result.onSuccess { newToken ->
        try {
            // Registers a factory producing FirebaseToken from the refreshed token before the
            // request is built, so later lookups of FirebaseToken can see the new value.
            registerSingleton({ FirebaseToken(newToken) })
            // The Authorization header is built from newToken in Bearer form, so the request
            // carries the freshly refreshed credential.
            val call = repository.exerciseServiceDataSource.createNewExercise(
                BearerToken(newToken).toString(), userId, newExerciseDto
            )
            // Connectivity is checked only after the call object exists, so an offline device
            // still yields a built but never enqueued call.
            val isNetworkAvailable = NetworkUtils().isNetworkAvailable()

            when {
                // No device network: the caller gets ConnectionError(NetworkUnavailable) and
                // nothing is sent.
                !isNetworkAvailable -> {
                    callback(Result.failure(NetworkServiceError.ConnectionError
                        (fit.vitruve.vitruve.data.models.errors.ConnectionFailure.NetworkUnavailable)))
                }

                else -> {
                    val availabilityRepository = getInjected<AvailabilityRepository>()
                    // The enqueue happens only inside this availability callback, so the request
                    // waits for the backend reachability answer.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(Result.failure(NetworkServiceError.ConnectionError
                                (fit.vitruve.vitruve.data.models.errors.ConnectionFailure
                                .BackendServerUnreachable)))
                            // Leaves the lambda so the call is not enqueued after reporting
                            // BackendServerUnreachable.
                            return@isAvailable
                        }
                        call.enqueue(
                            object : Callback<ExerciseDto> {
                                override fun onResponse(
                                    call: Call<ExerciseDto>,
                                    response: Response<ExerciseDto>
                                ) {
                                    // The status is read from the raw OkHttp response, and all of
                                    // the branches below are decided from it.
                                    val code = response.raw().code
                                    // The body is only taken for 2xx responses; for other codes it
                                    // stays null and the error body is used instead.
                                    val body = if (response.isSuccessful) response.body() else null
                                    // Branch order matters: success is tried first, then 401 and
                                    // 408 are mapped directly, and only the remaining codes pay
                                    // for reading and parsing the error body.
                                    val result: Result<ExerciseDto> = when {
                                        ExerciseDto::class == Unit::class && code in 200..299 -> Result.success(
                                            Unit as ExerciseDto
                                        )
                                        // A 2xx response with no body does not succeed here. For
                                        // example, a 204 falls to the else branch, where
                                        // errorBody() is null, parsing throws, and the result is
                                        // InvalidResponse(204, null, null, null).
                                        body != null && code in 200..299 -> Result.success(
                                            body
                                        )

                                        // A 401 status maps to Unauthorized without inspecting the
                                        // body.
                                        code == 401 -> Result.failure(AuthenticationError.Unauthorized)
                                        // A 408 is reported as a timeout with no throwable,
                                        // because no exception exists on this path.
                                        code == 408 -> Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(null)
                                            )
                                        )

                                        else -> {
                                            // string() consumes the error body stream, so it is
                                            // read once here and reused for both parsing and the
                                            // error objects.
                                            val errorBody = response.errorBody()?.string()
                                            // Any exception while parsing, such as a null body or
                                            // JSON that is not an object, is recorded to
                                            // Crashlytics and leaves both json and errorMessage
                                            // null instead of failing the callback.
                                            val (json, errorMessage) = try {
                                                val parsedJson =
                                                    JsonParser.parseString(errorBody)
                                                // A missing "message" key gives null through the
                                                // safe calls, which later routes to InvalidResponse.
                                                val message =
                                                    parsedJson?.asJsonObject?.get("message")?.asString
                                                parsedJson to message
                                            } catch (t: Throwable) {
                                                Firebase.crashlytics.recordException(t)
                                                null to null
                                            }
                                            Result.failure(
                                                when {
                                                    // Any 5xx becomes ServerError regardless of the
                                                    // message, so a 503 with a recognised message still
                                                    // maps here.
                                                    code in 500..599 -> NetworkServiceError.ServerError(
                                                        errorBody,
                                                        errorMessage
                                                    )

                                                    // A non-5xx status without a readable message
                                                    // becomes InvalidResponse, keeping the code, raw
                                                    // body and any parsed JSON for diagnosis.
                                                    errorMessage == null -> NetworkServiceError.InvalidResponse(
                                                        code,
                                                        errorBody,
                                                        json,
                                                        null
                                                    )

                                                    // A case-insensitive prefix match maps a message
                                                    // starting with the UNAUTHORIZED raw value to
                                                    // Unauthorized, even when the status is not 401.
                                                    errorMessage.uppercase().startsWith(
                                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                                    ) -> AuthenticationError.Unauthorized

                                                    else -> {
                                                        // The upper-cased message must equal one of these
                                                        // raw values exactly to become a
                                                        // CreateExerciseError; prefixes or extra text do not
                                                        // match.
                                                        val createExerciseError =
                                                            when (errorMessage.uppercase()) {
                                                                ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> CreateExerciseError.MissingMandatoryFields
                                                                ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue -> CreateExerciseError.LimitReachedExercise()
                                                                ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                                                ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                                                else -> null
                                                            }
                                                        // An unrecognised message falls back to
                                                        // InvalidResponse and carries the message text along
                                                        // with the code, body and json.
                                                        createExerciseError
                                                            ?: NetworkServiceError.InvalidResponse(
                                                                code,
                                                                errorBody,
                                                                json,
                                                                errorMessage
                                                            )
                                                    }
                                                }
                                            )
                                        }
                                    }
                                    // Each response path produces exactly one Result, which is
                                    // delivered here.
                                    callback(result)
                                }

                                override fun onFailure(
                                    call: Call<ExerciseDto>,
                                    t: Throwable
                                ) {
                                    // Transport failures are split so callers can tell DNS failure
                                    // and socket timeout apart from other errors; both of those
                                    // keep the original exception.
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
                            }
                        )
                    }
                }
            }
            // The call is exposed whether or not it was enqueued, including when the network check
            // failed.
            callRef.element = call
        } catch (t: Throwable) {
            // Exceptions thrown while registering the token, building the call or checking
            // availability are reported as Failure and also recorded to Crashlytics.
            callback(Result.failure(NetworkServiceError.Failure(t)))
            Firebase.crashlytics.recordException(t)
        }
    }
    result.onFailure {
        // The refresh result failed, so no request is attempted.
        Log.e("retrofit", "Could not refresh token")
        // The caller receives the error that triggered the refresh, not the refresh failure
        // itself.
        callback(Result.failure(error))
    }
}
