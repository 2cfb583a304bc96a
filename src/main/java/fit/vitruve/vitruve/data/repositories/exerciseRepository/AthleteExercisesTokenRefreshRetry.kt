/*
 * Handles the result of a token refresh by retrying the athlete-exercises request with the new
 * token, and turns every outcome into a Result for one callback. The flow is to register the
 * token, build the bearer call, check the device network, ask AvailabilityRepository, then
 * enqueue. The Retrofit callback is written inline here. It maps HTTP status codes, the backend's
 * JSON "message" field and transport exceptions onto the app's error types. A failed refresh
 * reports the original error passed in, not the refresh error.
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
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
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
 * callRef receives the retried call, and error is what the callback gets when the refresh produced
 * no token.
 */
internal class AthleteExercisesTokenRefreshRetry(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<retrofit2.Call<List<ExerciseDto>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit {
    @Suppress("LongMethod", "ComplexMethod")
    override fun invoke(result: Result<String>) {
        result.onSuccess {
            try {
                // The registered lambda builds a FirebaseToken from the refreshed token string.
                registerSingleton(FirebaseToken::class) { FirebaseToken(it) }
                val call =
                    repository.exerciseServiceDataSource.athleteExercisesForTraining(
                        BearerToken(
                            it,
                        ).toString(),
                    )

                // With no network the request is never enqueued, yet the call is still stored in
                // callRef further down.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable),
                        ),
                    )
                } else {
                    getInjected(AvailabilityRepository::class)
                        .isAvailable { isAvailable ->
                            if (!isAvailable) {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.ConnectionError(
                                            ConnectionFailure.BackendServerUnreachable,
                                        ),
                                    ),
                                )
                                // Returning here skips enqueue, so an unreachable backend yields a
                                // single failure and sends no request.
                                return@isAvailable
                            }
                            call.enqueue(
                                object : Callback<List<ExerciseDto>> {
                                    override fun onResponse(
                                        call: Call<List<ExerciseDto>>,
                                        response: Response<List<ExerciseDto>>,
                                    ) {
                                        // A reply counts as success only with a non-null body and
                                        // a 2xx code. A 2xx reply with an empty body falls through
                                        // to the error mapping below.
                                        val code = response.code()
                                        val body = if (response.isSuccessful) response.body() else null
                                        if (body != null && code in 200..299) {
                                            callback(Result.success(body))
                                            return
                                        }

                                        val failure: Throwable =
                                            when (code) {
                                                // 401 and 408 are mapped from the status alone,
                                                // without reading the error body. 408 has no
                                                // exception to attach, hence Timeout(null).
                                                401 -> AuthenticationError.Unauthorized
                                                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                                else -> {
                                                    // ResponseBody.string() consumes the stream, so the
                                                    // body is read once here and the text is reused for
                                                    // every error built below. It is null when the
                                                    // response carries no error body.
                                                    val errorBody = response.errorBody()?.string()
                                                    var json: JsonElement?
                                                    var message: String?
                                                    // The backend reports errors as a JSON object with a "message" field
                                                    try {
                                                        json = JsonParser.parseString(errorBody)
                                                        message = json?.asJsonObject?.get("message")?.asString
                                                    } catch (e: Throwable) {
                                                        Firebase.crashlytics.recordException(e)
                                                        json = null
                                                        message = null
                                                    }

                                                    // Server errors take priority: a 503 whose body
                                                    // carries a message still becomes ServerError with
                                                    // that body and message, never an authentication or
                                                    // exercise error.
                                                    if (code in 500..599) {
                                                        NetworkServiceError.ServerError(errorBody, message)
                                                    } else if (message == null) {
                                                        NetworkServiceError.InvalidResponse(code, errorBody, json, null)
                                                    } else if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                                        AuthenticationError.Unauthorized
                                                    } else {
                                                        // The uppercased message is matched whole against
                                                        // the raw values of the remaining known messages.
                                                        // Anything else keeps the message inside
                                                        // InvalidResponse.
                                                        when (message.uppercase()) {
                                                            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                                                                FetchExercisesError.NotEnoughPermissions()
                                                            ErrorMessage.USER_MUST_BE_ATHLETE.rawValue ->
                                                                FetchExercisesError.UserMustBeAthlete()
                                                            ErrorMessage.ERROR_CREATING_EXERCISE.rawValue ->
                                                                FetchExercisesError.ErrorCreatingExercise()
                                                            else ->
                                                                NetworkServiceError.InvalidResponse(code, errorBody, json, message)
                                                        }
                                                    }
                                                }
                                            }
                                        // Every response that was not returned as a success above
                                        // reaches this single failure call.
                                        callback(Result.failure(failure))
                                    }

                                    override fun onFailure(
                                        call: Call<List<ExerciseDto>>,
                                        t: Throwable,
                                    ) {
                                        // These are transport failures where no HTTP reply
                                        // arrived. DNS lookup failures and socket timeouts get
                                        // their own ConnectionFailure kinds carrying the
                                        // exception, and every other throwable is wrapped as
                                        // Failure.
                                        when (t) {
                                            is UnknownHostException -> {
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.ConnectionError(
                                                            ConnectionFailure.CannotResolveHost(t),
                                                        ),
                                                    ),
                                                )
                                            }
                                            is SocketTimeoutException -> {
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.ConnectionError(
                                                            ConnectionFailure.Timeout(t),
                                                        ),
                                                    ),
                                                )
                                            }
                                            else -> {
                                                callback(
                                                    Result.failure(
                                                        NetworkServiceError.Failure(t),
                                                    ),
                                                )
                                            }
                                        }
                                    }
                                },
                            )
                        }
                }
                // Reached on every path that does not throw, whether or not the call is later
                // enqueued, so callRef points at the call built with the new token.
                callRef.element = call
            } catch (e: Throwable) {
                // Errors thrown while registering the token, building the call or starting the
                // checks end here as a generic Failure and are recorded in Crashlytics. If the
                // throw came before the assignment above, callRef keeps its previous value.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure {
            // The refresh error itself is only logged, and the caller sees the error that
            // triggered the refresh.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
