/*
 * Retries the request for the three highest mean propulsive velocity repetitions after a token
 * refresh. On a successful refresh it registers the new token and rebuilds the call with it. It
 * then checks device connectivity and backend availability, in that order, before sending the
 * call. Each HTTP outcome or transport failure becomes exactly one success or typed failure Result
 * for the callback. On a failed refresh it reports the error that caused the refresh. callRef is
 * shared with AvailabilityHandler and ends up holding the rebuilt call.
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
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.math.BigDecimal
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
    Runs after a token refresh: on success the request is built and sent again,
    on failure the original error is passed to the callback
 */
internal class RefreshedTokenHandler(
    private val callback: (
            Result<Any?>
    ) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<RepetitionDto>>>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val userId: String,
    private val exerciseUniqueName: String,
    private val liftWeight: BigDecimal
) : (Result<String>) -> Unit {
    /**
     * Result.success and a failure are exclusive, so only one of the two top-level branches below
     * runs for any given result.
     */
    override operator fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                // Registers a TrainingTokenFactory as the FirebaseToken provider so later
                // injections of FirebaseToken yield the refreshed token, not the one passed in.
                registerSingleton(FirebaseToken::class, TrainingTokenFactory(newToken))
                // The call is rebuilt from scratch with the new token, because the earlier call
                // carries the old authorization.
                val call =
                    repository.trainingServiceDataSource.lastThreeHighestMeanPropulsiveVelocityRepetitions(
                        BearerToken(newToken).toString(),
                        userId,
                        exerciseUniqueName,
                        liftWeight
                    )
                // Checking the device network first avoids an availability round trip when there
                // is no connection at all.
                val isNetworkAvailable = NetworkUtils().isNetworkAvailable()
                if (!isNetworkAvailable) {
                    val error =
                        NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(error))
                } else {
                    val availabilityRepository =
                        getInjected(AvailabilityRepository::class)
                    // isAvailable reports asynchronously, so the rest of the flow runs inside this
                    // callback, after invoke has returned.
                    availabilityRepository.isAvailable { isOk ->
                        if (!isOk) {
                            val error =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(error))
                            return@isAvailable
                        }
                        call.enqueue(object : Callback<List<RepetitionDto>> {
                            override fun onResponse(
                                call: Call<List<RepetitionDto>>,
                                response: Response<List<RepetitionDto>>
                            ) {
                                // The status code is read from the raw OkHttp response, so every
                                // branch below uses the real HTTP code.
                                val code = response.raw().code
                                // A body is read only for 2xx responses; for any other code, body
                                // stays null and only the error body is examined.
                                val body = if (response.isSuccessful) response.body() else null
                                if (List::class == Unit::class && code in 200..299)
                                    callback(Result.success(Unit as List<RepetitionDto>))
                                else if (body != null && code in 200..299)
                                    callback(Result.success(body))
                                else {
                                    // 401 and 408 are mapped directly, without reading the error
                                    // body.
                                    if (code == 401)
                                        callback(Result.failure(AuthenticationError.Unauthorized))
                                    else if (code == 408)
                                        callback(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(
                                                        null
                                                    )
                                                )
                                            )
                                        )
                                    else {
                                        // The error body stream is read once here; the raw text is
                                        // kept for the error objects even when it is not valid
                                        // JSON.
                                        val errorBody = response.errorBody()?.string()
                                        var jsonObject: JsonElement? = null
                                        val message = try {
                                            jsonObject = JsonParser.parseString(errorBody)
                                            // asJsonObject throws if the parsed JSON is not an
                                            // object. That lands in the catch, so a JSON array
                                            // body, for example, yields a null message.
                                            jsonObject?.asJsonObject?.get("message")?.asString
                                        } catch (e: Throwable) {
                                            // A parse failure is recorded but not reported as an
                                            // error; the response is then classified with a null
                                            // message and a null jsonObject.
                                            Firebase.crashlytics.recordException(e)
                                            jsonObject = null
                                            null
                                        }

                                        // Any 5xx code becomes a ServerError whatever the message.
                                        // For example, a 503 with a JSON message still yields
                                        // ServerError, not InvalidResponse.
                                        val errorResult: Result<Any?> =
                                            if (code in 500..599) Result.failure(
                                                NetworkServiceError.ServerError(
                                                    errorBody,
                                                    message
                                                )
                                            )
                                            else {
                                                // For non-5xx codes other than 401 and 408, a
                                                // missing message gives an InvalidResponse carrying
                                                // the code, raw body and parsed JSON.
                                                if (message == null) Result.failure(
                                                    NetworkServiceError.InvalidResponse(
                                                        code,
                                                        errorBody,
                                                        jsonObject,
                                                        null
                                                    )
                                                )
                                                else {
                                                    // The prefix match ignores case, so a 403 whose
                                                    // message begins with the unauthorized text is
                                                    // treated as an authentication failure.
                                                    if (message.uppercase()
                                                            .startsWith(
                                                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                                                            )
                                                    ) {
                                                        Result.failure(AuthenticationError.Unauthorized)
                                                    } else {
                                                        // Other messages are reported at once, and the
                                                        // return skips the shared callback at the end, so
                                                        // the callback runs only once per response.
                                                        callback(
                                                            Result.failure(
                                                                NetworkServiceError.InvalidResponse(
                                                                    code,
                                                                    errorBody,
                                                                    jsonObject,
                                                                    message
                                                                )
                                                            )
                                                        )
                                                        return
                                                    }
                                                }
                                            }
                                        callback(errorResult)
                                        return
                                    }
                                }
                            }

                            override fun onFailure(
                                call: Call<List<RepetitionDto>>,
                                t: Throwable
                            ) {
                                // Transport failures are split into unresolved host, timeout and a
                                // generic Failure that wraps the throwable.
                                if (t is UnknownHostException) {
                                    val error =
                                        NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                    callback(Result.failure(error))
                                } else if (t is SocketTimeoutException) {
                                    val error =
                                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                    callback(Result.failure(error))
                                } else {
                                    val error = NetworkServiceError.Failure(t)
                                    callback(Result.failure(error))
                                }
                            }
                        })
                    }
                }
                // Runs right after the availability check is started, before the call is actually
                // sent, so callRef already points to the rebuilt call while the check is pending.
                callRef.element = call
            } catch (e: Throwable) {
                // Any exception while registering the token or building the call is reported as a
                // Failure and then recorded.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            // The callback receives the error that triggered the refresh, not the refresh failure,
            // so callers see the original cause.
            callback(Result.failure(error))
        }
    }
}
