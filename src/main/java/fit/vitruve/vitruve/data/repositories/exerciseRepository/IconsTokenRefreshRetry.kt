/*
 * Retries the icons request after a token refresh, with the availability check and the response
 * mapping written inline. A successful refresh registers a FirebaseToken factory for the new token
 * and builds a fresh icons call with the same page and limit. The call is enqueued only when both
 * the device network and the backend are reported available. The anonymous Retrofit callback maps
 * transport exceptions and HTTP responses to a Result by the same rules as IconsResponseCallback,
 * and a failed refresh reports the original error.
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
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.Result

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callRef receives the retried call for code holding the same reference; error is what gets
 * reported if the refresh fails; page and limit pass unchanged to the new request.
 */
internal class IconsTokenRefreshRetry(
    private val callback: (Result<List<ExerciseIconDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseIconDto>>?>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val page: Int,
    private val limit: Int
) : (Result<String>) -> Unit {
    /**
     * Both onSuccess and onFailure are attached, but a Result holds one outcome, so only one of
     * the two blocks runs.
     */
    override fun invoke(it: Result<String>) {
        it.onSuccess { newToken ->
            try {
                // The factory lambda builds a FirebaseToken from the new token, filling the role
                // NewTokenProvider has in IconsTokenRefresh.
                registerSingleton<FirebaseToken> { FirebaseToken(token = newToken) }
                // The string form of BearerToken is passed as the authorization argument; building
                // the call does not send it.
                val newCall = repository.exerciseServiceDataSource.icons(
                    BearerToken(newToken).toString(),
                    page,
                    limit
                )
                // Checked before contacting the backend: with no network the request is never
                // enqueued, and NetworkUnavailable is reported at once.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // The listener runs when the availability repository answers, which can be
                    // after invoke has returned.
                    getInjected<AvailabilityRepository>().isAvailable { available ->
                        if (!available) {
                            // A backend reported down ends the attempt before any request is sent.
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                        } else {
                            // newCall is a fresh call created above, so enqueuing it here is its
                            // first execution.
                            newCall.enqueue(object : Callback<List<ExerciseIconDto>> {
                                override fun onFailure(
                                    call: Call<List<ExerciseIconDto>>,
                                    t: Throwable
                                ) {
                                    // Unknown host and socket timeout keep the exception inside a
                                    // ConnectionError; cancellation and every other throwable
                                    // become a generic Failure.
                                    when (t) {
                                        is UnknownHostException -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.CannotResolveHost(t)
                                                    )
                                                )
                                            )
                                        }

                                        is SocketTimeoutException -> {
                                            callback(
                                                Result.failure(
                                                    NetworkServiceError.ConnectionError(
                                                        ConnectionFailure.Timeout(t)
                                                    )
                                                )
                                            )
                                        }

                                        else -> {
                                            callback(Result.failure(NetworkServiceError.Failure(t)))
                                        }
                                    }

                                }

                                override fun onResponse(
                                    call: Call<List<ExerciseIconDto>>,
                                    response: Response<List<ExerciseIconDto>>
                                ) {
                                    // Every mapping branch below keys off the raw HTTP status.
                                    val status = response.raw().code
                                    // Non-2xx responses produce no body here, so their details
                                    // come only from errorBody below.
                                    val body = if (response.isSuccessful) {
                                        response.body()
                                    } else {
                                        null
                                    }

                                    val result = when {
                                        // Unit responses succeed on any 2xx status, with or without a body
                                        Unit::class == List::class &&
                                                status in 200..<300 -> {
                                            Result.success(Unit as List<ExerciseIconDto>)
                                        }

                                        // A 200 with a decoded list returns that list as success;
                                        // a 204 with no body skips this branch.
                                        body != null && status in 200..<300 -> Result.success(body)

                                        else -> when (status) {
                                            // 408 maps to a Timeout without an exception and 401
                                            // to Unauthorized, both before the error body is read.
                                            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> Result.failure(
                                                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                            )

                                            HttpURLConnection.HTTP_UNAUTHORIZED -> Result.failure(
                                                AuthenticationError.Unauthorized
                                            )

                                            else -> {
                                                // An OkHttp response body can be read only once, so
                                                // it is captured as a string and reused for parsing
                                                // and for the error values.
                                                val errorBodyString =
                                                    response.errorBody()?.string()

                                                // Declared outside the try so the parsed element
                                                // survives into the error values below.
                                                var errorElement: JsonElement? = null
                                                val messageAsString = try {
                                                    errorElement =
                                                        JsonParser.parseString(errorBodyString)
                                                    // Gives null for a JSON object without "message";
                                                    // arrays and primitives make asJsonObject throw,
                                                    // which the catch turns into nulls.
                                                    errorElement?.asJsonObject?.get("message")?.asString
                                                } catch (e: Throwable) {
                                                    Firebase.crashlytics.recordException(e)
                                                    // Parsing may have succeeded before message
                                                    // extraction threw, so the element is cleared rather
                                                    // than reported without a readable message.
                                                    errorElement = null
                                                    null
                                                }
                                                when {
                                                    // Status is checked before the message: 500 with
                                                    // {"message":"oops"} yields ServerError(body,
                                                    // "oops") even if the message would match the
                                                    // unauthorized prefix.
                                                    status in 500..<600 ->
                                                        Result.failure(
                                                            NetworkServiceError.ServerError(
                                                                errorBodyString,
                                                                messageAsString
                                                            )
                                                        )

                                                    // Past this branch messageAsString is smart-cast to
                                                    // non-null, which the prefix check relies on.
                                                    messageAsString == null ->
                                                        Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                status,
                                                                errorBodyString,
                                                                errorElement,
                                                                null
                                                            )
                                                        )

                                                    // Both sides are uppercased and only the prefix is
                                                    // compared, so a longer message that starts with the
                                                    // unauthorized text still maps to Unauthorized.
                                                    messageAsString.uppercase()
                                                        .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                                        Result.failure(AuthenticationError.Unauthorized)

                                                    else -> Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            status,
                                                            errorBodyString,
                                                            errorElement,
                                                            messageAsString
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    // Called once, for whichever branch matched.
                                    callback(result)
                                }
                            })
                        }
                    }
                }
                // Assigned after the checks start on every successful refresh, so callRef holds
                // newCall even when it was never enqueued.
                callRef.element = newCall
            } catch (e: Throwable) {
                // Covers exceptions thrown synchronously while registering the token, creating the
                // call or starting the availability check; exceptions inside the later Retrofit
                // callbacks are not caught here.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }

        it.onFailure { _ ->
            Log.e("retrofit", "Could not refresh token")
            // The original error, not the refresh failure, is passed on, so the caller sees why
            // the refresh was attempted.
            callback(Result.failure(error))
        }
    }
}
