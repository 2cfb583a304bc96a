/*
 * Serves as the callback for a forced Firebase token refresh: on success it stores the new token,
 * rebuilds the request and sends it once more, reporting the outcome to the original caller. It
 * repeats the connectivity and backend-availability checks and the same response-to-error mapping
 * as RetrofitUtils.createTask, but reports every failure directly, so a retried request never
 * triggers another refresh. setCall hands the rebuilt call back so the original task's cancel
 * targets it. When the refresh itself fails, the error that caused the retry is reported instead.
 */
package fit.vitruve.vitruve.data.utils

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Generic T is erased inside this class, so expectsUnit carries the Unit check that createTask
 * makes with its reified type; error is the failure that triggered the refresh.
 */
class TokenRefreshRetry<T>( private val callBuilder: () -> Call<T>,
                              private val callback: (Result<T>) -> Unit,
                              private val onErrorMessageReceived: (String) -> Throwable?,
                              private val setCall: (Call<T>) -> Unit,
                              private val error: Throwable,
                              // true when the expected result type is Unit
                              private val expectsUnit: Boolean): (Result<String>) -> Unit {

    /**
     * Invoked with the outcome of the token refresh, as a String token or a failure.
     */
    override operator fun invoke(tokenResult: Result<String>){
        if (tokenResult.isSuccess) {

        try {
        val token = tokenResult.getOrThrow()
        // The token is registered before the call is rebuilt, so the rebuilt call can use the
        // refreshed value.
        registerSingleton<FirebaseToken> { FirebaseToken(token) }

        // A new call is built because a Retrofit Call can be executed only once and the original
        // has already run.
        val call = callBuilder()
        if (!NetworkUtils().isNetworkAvailable())
            callback(Result.failure(
                NetworkServiceError.ConnectionError(
                ConnectionFailure.NetworkUnavailable)))

        else {
            // As in createTask, the rebuilt call is enqueued only after the backend reports itself
            // available.
            getInjected(AvailabilityRepository::class).isAvailable { available ->

                if (!available) {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(
                            ConnectionFailure.BackendServerUnreachable)
                        ))
                } else
                    call.enqueue(object : Callback<T> {
                        override fun onResponse(call: Call<T>, response: Response<T>) {
                            val body = if (response.isSuccessful) response.body() else null
                            val httpCode = response.raw().code
                            // expectsUnit stands in for the T::class == Unit::class test; any 2xx
                            // counts as success for Unit endpoints.
                            if (expectsUnit && httpCode in 200..299) {
                                callback(Result.success(Unit as T))

                                return
                            }
                            // A 2xx with a null body is not a success for non-Unit types and is
                            // mapped as an error.
                            if(body != null && httpCode in 200..299) {
                                callback(Result.success(body))
                                return
                            }
                            // Same mapping as createTask: 408 and 401 come from the status code,
                            // and for other codes the error body's "message" field decides between
                            // ServerError, Unauthorized, a caller-supplied error or
                            // InvalidResponse.
                            val error =  when(httpCode){
                                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                401 -> AuthenticationError.Unauthorized
                                else -> {
                                    val errorBody = response.errorBody()?.string()
                                    var asJson: JsonElement? = null
                                    var message: String? = null
                                    try {
                                        asJson = JsonParser.parseString(errorBody)
                                        message = asJson?.asJsonObject?.get("message")?.asString
                                    } catch (e: Throwable) {
                                        Firebase.crashlytics.recordException(e)
                                        asJson = null
                                    }
                                    when {
                                        httpCode in 500..599 ->
                                            NetworkServiceError.ServerError(errorBody, message)
                                        message == null ->
                                            NetworkServiceError.InvalidResponse(
                                                httpCode, errorBody, asJson, null)
                                        message.uppercase().startsWith(
                                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                            AuthenticationError.Unauthorized
                                        else -> {

                                            // The caller's hook sees the uppercased message; null
                                            // keeps the generic InvalidResponse.
                                            val error = onErrorMessageReceived(message.uppercase())
                                            error ?: NetworkServiceError.InvalidResponse(
                                                httpCode, errorBody, asJson, message)

                                        }
                                    }
                                }
                            }
                                // Even an Unauthorized result is reported here, so a retried
                                // request is never refreshed again.
                                callback(Result.failure(error))

                        }

                        override fun onFailure(call: Call<T>, t: Throwable) {
                            // Transport exceptions are mapped exactly as in createTask.
                            val error = when (t) {
                                is UnknownHostException -> {
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure
                                            .CannotResolveHost(t)
                                    )
                                }
                                is SocketTimeoutException -> {
                                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                }
                                else -> {
                                    NetworkServiceError.Failure(t)
                                }
                            }
                            callback(Result.failure(error))

                        }
                    })
            }

        }
            // Runs as soon as the checks have started, even when the network is unavailable, so
            // the original task's cancel points at the rebuilt call.
            setCall(call)
         }  catch (t: Throwable) {
            // Catches exceptions thrown while rebuilding or checking, reports them as Failure and
            // records them.
            callback(Result.failure(NetworkServiceError.Failure(t)))
            Firebase.crashlytics.recordException(t)

        }

        }

        // A failed refresh reports the original error, so the caller sees why the request failed
        // rather than the token failure.
        if (tokenResult.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }

}
}
