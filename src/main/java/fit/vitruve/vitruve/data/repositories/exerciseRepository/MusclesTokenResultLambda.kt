/*
 * Continues a muscles request after a token refresh. On success it registers the new token as the
 * FirebaseToken singleton and builds the call with it. It then checks device connectivity, then
 * backend availability, and only then enqueues the call, turning its response or transport failure
 * into a Result for the callback. The built call is stored in the shared callRef. A failed refresh
 * instead reports the error given at construction.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseMuscle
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

internal class MusclesTokenResultLambda(
    private val callback: (Result<List<ExerciseMuscle>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseMuscle>>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
) : (Result<String>) -> Unit {
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            val newToken = result.getOrThrow()
            try {
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }
                val call = repository.exerciseServiceDataSource
                    .muscles(BearerToken(newToken).toString())
                // With no network the callback fails at once and the availability probe is
                // skipped; the call is still built and stored in callRef but never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    val connectionError = NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)
                    callback(Result.failure(connectionError))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // The call is enqueued only from this callback, and only when isAvailable is
                    // true.
                    availabilityRepository.isAvailable { isAvailable ->
                        if (!isAvailable) {
                            val connectionError =
                                NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)
                            callback(Result.failure(connectionError))
                            return@isAvailable
                        }


                        call.enqueue(object : Callback<List<ExerciseMuscle>> {
                            override fun onResponse(
                                call: Call<List<ExerciseMuscle>>,
                                response: Response<List<ExerciseMuscle>>
                            ) {
                                // Retrofit's isSuccessful means 200..299, so body is non-null only
                                // for a 2xx response with a parsed body.
                                val httpCode = response.raw().code
                                val body = if (response.isSuccessful) response.body() else null

                                // Cases are tried in order, and 401 and 408 are decided without
                                // reading the error body. A 204 with no content has a null body
                                // and a null errorBody, so it ends as InvalidResponse(204, null,
                                // null, null).
                                callback(when {
                                    // Only taken when the expected body type is Unit
                                    List::class.java == Unit::class.java && httpCode in 200..299 -> Result.success(Unit as List<ExerciseMuscle>)
                                    body != null && httpCode in 200..299 -> Result.success(body)
                                    httpCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
                                    // No throwable exists for an HTTP 408, hence Timeout(null).
                                    httpCode == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                                    else -> {
                                        // string() consumes the error body, so it is read once
                                        // here and the same text is reused below.
                                        val errorBody = response.errorBody()?.string()
                                        var json: JsonElement?
                                        var errorMessage: String?
                                        try {
                                            json = JsonParser.parseString(errorBody)
                                            errorMessage = json?.asJsonObject?.get("message")?.asString
                                        } catch (e: Throwable) {
                                            Firebase.crashlytics.recordException(e)
                                            json = null
                                            errorMessage = null
                                        }
                                        when {
                                            // 5xx is checked before the message, so a 503 with
                                            // body {"message":"x"} gives ServerError(errorBody,
                                            // "x") whatever the text says.
                                            httpCode in 500..599 -> Result.failure(NetworkServiceError.ServerError(errorBody, errorMessage))
                                            errorMessage == null -> Result.failure(NetworkServiceError.InvalidResponse(httpCode, errorBody, json, null))
                                            // This is a case-insensitive prefix match, so a
                                            // non-5xx message starting with UNAUTHORIZED's raw
                                            // value is treated like a 401.
                                            errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(AuthenticationError.Unauthorized)
                                            else -> Result.failure(NetworkServiceError.InvalidResponse(httpCode, errorBody, json, errorMessage))
                                        }
                                    }
                                })
                            }

                            override fun onFailure(call: Call<List<ExerciseMuscle>>, t: Throwable) =
                                callback(Result.failure(when (t) {
                                    is UnknownHostException -> NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                    is SocketTimeoutException -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                                    else -> NetworkServiceError.Failure(t)
                                }))
                        })
                    }
                }
                callRef.element = call
            } catch (e: Throwable) {
                // Only exceptions thrown synchronously in this block are caught here. Exceptions
                // inside Retrofit's callbacks, which run after enqueue returns, are not.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }
        // Runs only for a failed refresh, since a successful Result has no exception. The callback
        // gets the constructor's error, not the refresh exception.
        result.exceptionOrNull()?.let {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
