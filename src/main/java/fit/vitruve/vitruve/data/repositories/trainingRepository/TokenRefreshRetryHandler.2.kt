/*
 * Does the same work as TokenRefreshHandler, but handles the retried reply with an inline Retrofit
 * callback instead of RepetitionsCallback. On a successful refresh it registers the new token and
 * rebuilds the repetitions request with it. It then checks the local network and backend
 * availability, and only after both pass does it enqueue the call. The inline callback maps the
 * reply to a Result the same way RepetitionsCallback does. A failed refresh reports the
 * constructor's error, and any throw during retry set-up becomes a Failure.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure.CannotResolveHost
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure.Timeout
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.ConnectionError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.Failure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.InvalidResponse
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError.ServerError
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TokenRefreshRetryHandler(
    private val callback: (Result<List<RepetitionDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<RepetitionDto>>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val userId: String,
    private val exerciseUniqueName: String,
    private val liftWeight: BigDecimal,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        // Unlike in TokenRefreshHandler, getOrThrow sits inside the try, though on this branch it
        // cannot throw because isSuccess was checked.
        if (result.isSuccess) {
            try {
                val newToken = result.getOrThrow()
                // The token is registered before the network checks, so it stays registered even
                // when the retry is abandoned for lack of network or backend.
                registerSingleton(FirebaseToken::class, RetriedFirebaseToken(newToken))

                val call = repository.trainingServiceDataSource.lastThreeHighestMeanPropulsiveVelocityRepetitions(
                    BearerToken(newToken).toString(),
                    userId,
                    exerciseUniqueName,
                    liftWeight,
                )

                // With no network the call is built but never enqueued, yet it is still stored in
                // callRef below.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    // Check availability
                    val availabilityRepository: AvailabilityRepository = getInjected(AvailabilityRepository::class)

                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            // The availability callback returns early here, so the call is
                            // enqueued only when the backend reports itself available.
                            callback(Result.failure(ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                            return@isAvailable
                        }
                        call.enqueue(
                            object : Callback<List<RepetitionDto>> {
                                override fun onResponse(
                                    call: Call<List<RepetitionDto>>,
                                    response: Response<List<RepetitionDto>>,
                                ) {
                                    // The status comes from the raw OkHttp response, and the same
                                    // value drives both the success test and the error mapping.
                                    val statusCode = response.raw().code
                                    // Only a Unit-typed call may succeed without a body
                                    val emptyAllowed = List::class == Unit::class && (statusCode in 200..299)
                                    val success =
                                        when {
                                            emptyAllowed -> Unit as List<RepetitionDto>
                                            response.isSuccessful -> response.body()
                                            else -> null
                                        }

                                    // A 2xx with a null body fails this test and is mapped as an
                                    // error below, keeping its 2xx status.
                                    if (success != null && statusCode in 200..299) {
                                        @Suppress("UNCHECKED_CAST")
                                        callback(Result.success(success as List<RepetitionDto>))
                                        return
                                    }

                                    val error =
                                        when (statusCode) {
                                            HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized
                                            // A 408 yields Timeout with no throwable, while a
                                            // socket timeout in onFailure passes its exception
                                            // along.
                                            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> ConnectionError(ConnectionFailure.Timeout(null))
                                            else -> {
                                                val json = response.errorBody()?.string()
                                                var jsonElement: JsonElement? = null
                                                // Failures while reading the message are recorded
                                                // and swallowed. For example, a 400 whose body is
                                                // [1,2] parses, but asJsonObject throws on the
                                                // array, so jsonElement is reset to null and the
                                                // result is InvalidResponse(400, json, null, null).
                                                val errorMessage =
                                                    try {
                                                        jsonElement = JsonParser.parseString(json)
                                                        jsonElement?.asJsonObject?.get("message")?.asString
                                                    } catch (e: Throwable) {
                                                        Firebase.crashlytics.recordException(e)
                                                        jsonElement = null
                                                        null
                                                    }
                                                when {
                                                    // This is checked before the message, so a 503 with
                                                    // {"message":"busy"} becomes ServerError(json,
                                                    // "busy") regardless of its text.
                                                    statusCode in 500..599 -> ServerError(json, errorMessage)
                                                    // A non-5xx reply with no readable message keeps the
                                                    // parsed element, if there is one, for the caller.
                                                    errorMessage == null -> InvalidResponse(statusCode, json, jsonElement, null)
                                                    // The prefix test ignores case, so any status
                                                    // outside 401, 408 and 5xx whose message starts with
                                                    // the unauthorized text is reported as Unauthorized.
                                                    errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                                        AuthenticationError.Unauthorized

                                                    else ->
                                                        InvalidResponse(statusCode, json, jsonElement, errorMessage)
                                                }
                                            }
                                        }
                                    // Every reply that is not a success ends here, so each reply
                                    // produces exactly one callback invocation.
                                    callback(Result.failure(error))
                                }

                                override fun onFailure(
                                    call: Call<List<RepetitionDto>>,
                                    t: Throwable,
                                ) {
                                    // Calls that produced no HTTP response are classed by
                                    // exception type, and any other exception is wrapped in
                                    // Failure with the original throwable.
                                    if (t is UnknownHostException) {
                                        callback(Result.failure(ConnectionError(CannotResolveHost(t))))
                                    } else if (t is SocketTimeoutException) {
                                        callback(Result.failure(ConnectionError(Timeout(t))))
                                    } else {
                                        callback(Result.failure(Failure(t)))
                                    }
                                }
                            },
                        )
                    }
                }
                // This is set on the calling thread after isAvailable returns, whichever branch
                // ran above.
                callRef.element = call
            } catch (e: Throwable) {
                // Set-up errors reach the caller as Failure(e) and are also recorded to
                // Crashlytics.
                callback(Result.failure(Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        } else if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
