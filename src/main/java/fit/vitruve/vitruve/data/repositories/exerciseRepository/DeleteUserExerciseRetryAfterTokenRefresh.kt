/*
 * Retries a delete-exercise request once a token refresh completes, reporting each outcome through
 * one Result callback. With a refreshed token it registers that token as the FirebaseToken
 * singleton, builds the delete call with a bearer header, and sends it only after the local
 * network check and then the injected AvailabilityRepository check both pass. The response is
 * mapped to success or to typed AuthenticationError and NetworkServiceError failures, parsing any
 * error body as JSON to find a message. The built call is stored in the shared callRef for whoever
 * holds it, while a failed refresh forwards the original error instead.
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
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Token refresh handler with inlined availability check.
 */
class DeleteUserExerciseRetryAfterTokenRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val hardDelete: Boolean,
) : (Result<String>) -> Unit {
    /**
     * The two top-level if blocks are exclusive, because a Result either succeeds or holds an
     * exception, so each refresh outcome follows only one of them.
     */
    override fun invoke(result: Result<String>) {
        if (result.isSuccess) {
            try {
                // The refreshed token is registered before the call is built, so the stored
                // FirebaseToken matches the one this retry sends; getOrThrow cannot throw here
                // because isSuccess was checked.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(result.getOrThrow())
                }

                // The call is only built here, not sent; it is enqueued later inside
                // availabilityCallback, and only when both availability checks pass.
                val call = repository.exerciseServiceDataSource.deleteUserExercise(
                    BearerToken(result.getOrThrow()).toString(), exerciseId, hardDelete
                )

                // Receives the backend availability answer: false fails with
                // BackendServerUnreachable and never sends the request, true enqueues the delete
                // call asynchronously.
                val availabilityCallback: (Boolean) -> Unit = { available: Boolean ->
                    if (available.not()) {
                        callback(
                            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable))
                        )
                    } else {
                        call.enqueue(object : Callback<Unit> {
                            override fun onResponse(
                                call: Call<Unit>,
                                response: Response<Unit>
                            ) {
                                val code = response.raw().code
                                var body: Unit? = null

                                // Retrofit's body() is read only for successful responses; error
                                // content is taken from errorBody() further down.
                                if (response.isSuccessful) {
                                    body = response.body()
                                }

                                // Unit responses succeed on any 2xx code, even without a body
                                if (Unit::class == Unit::class && code in 200..299) {
                                    callback(Result.success(Unit))
                                } else {
                                    // Handles status codes outside 200..299: 401 and 408 map
                                    // straight to typed errors without reading the error body, and
                                    // any other code falls through to parsing it.
                                    if (body == null || code !in 200..299) {
                                        when (code) {
                                            401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                                            408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                                            else -> {
                                                // errorBody().string() consumes the body stream, so
                                                // the text is read once here and the same string is
                                                // passed into every failure value below.
                                                val json =
                                                    response.errorBody()?.string()
                                                var jsonObject: JsonElement? = null
                                                var message: String? = null
                                                // Parsing is best effort: any throw, for example a
                                                // body of [1] that parses but is not an object so
                                                // asJsonObject fails, resets both values to null and
                                                // is recorded in Crashlytics instead of failing the
                                                // callback; a body such as {"message":"Gone"} yields
                                                // the message Gone.
                                                try {
                                                    jsonObject = JsonParser.parseString(json)
                                                    message = jsonObject?.asJsonObject?.let {
                                                        it["message"]?.asString
                                                    }
                                                } catch (exception: Throwable) {
                                                    jsonObject = null
                                                    message = null

                                                    Firebase.crashlytics.recordException(exception)
                                                }

                                                // Codes 500..599 carry the raw text and parsed
                                                // message in ServerError; any other code, such as
                                                // 404, becomes InvalidResponse unless the message
                                                // marks an unauthorized case.
                                                when (code) {
                                                    in 500..599 ->
                                                        callback(
                                                            Result.failure(
                                                                NetworkServiceError.ServerError(json, message)
                                                            )
                                                        )

                                                    else ->
                                                        if (message != null) {
                                                            // The prefix test is case-insensitive by uppercasing
                                                            // both sides with Locale.ROOT, which keeps it
                                                            // independent of the device locale; a 410 with
                                                            // message Gone that does not start with the marker
                                                            // gives InvalidResponse(410, json, jsonObject,
                                                            // "Gone").
                                                            if (message.uppercase(Locale.ROOT)
                                                                    .startsWith(
                                                                        ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                                                            Locale.ROOT
                                                                        )
                                                                    )
                                                            ) {
                                                                callback(
                                                                    Result.failure(
                                                                        AuthenticationError.Unauthorized
                                                                    )
                                                                )
                                                            } else {
                                                                callback(
                                                                    Result.failure(
                                                                        NetworkServiceError.InvalidResponse(
                                                                            code,
                                                                            json,
                                                                            jsonObject,
                                                                            message
                                                                        )
                                                                    )
                                                                )
                                                            }
                                                        } else {
                                                            // Without a message, the parsed element, null if
                                                            // parsing failed, is still passed on together with
                                                            // the raw text.
                                                            callback(
                                                                Result.failure(
                                                                    NetworkServiceError.InvalidResponse(
                                                                        code,
                                                                        json,
                                                                        jsonObject,
                                                                        null
                                                                    )
                                                                )
                                                            )
                                                        }
                                                }
                                            }
                                        }
                                    } else {
                                        callback(Result.success(body))
                                    }
                                }
                            }

                            // Transport failures that produced no HTTP response are split by
                            // exception type: an unresolved host and a socket timeout get their
                            // own ConnectionFailure, and anything else is wrapped as a generic
                            // Failure.
                            override fun onFailure(
                                call: Call<Unit>,
                                t: Throwable
                            ) {
                                when (t) {
                                    is UnknownHostException ->
                                        callback.invoke(
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                                            )
                                        )

                                    is SocketTimeoutException ->
                                        callback.invoke(
                                            Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
                                        )

                                    else ->
                                        callback.invoke(
                                            Result.failure(
                                                NetworkServiceError.Failure(
                                                    t
                                                )
                                            )
                                        )
                                }
                            }
                        })
                    }
                }

                // The local network check runs first, so an offline device fails fast with
                // NetworkUnavailable and never queries backend availability.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(
                        Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable))
                    )
                } else {
                    getInjected<AvailabilityRepository>().isAvailable(availabilityCallback)
                }

                // The call is stored in the shared reference whenever construction succeeds, even
                // if the network check failed and nothing was sent.
                callRef.element = call
            } catch (t: Throwable) {
                // Any throw while registering, building or starting the availability check becomes
                // a Failure result and is also recorded in Crashlytics; callRef is then left
                // unchanged.
                callback.invoke(Result.failure(NetworkServiceError.Failure(t)))
                Firebase.crashlytics.recordException(t)
            }
        }
        // A failed refresh reports the error passed to the constructor rather than the refresh
        // exception, so the caller sees why the first request failed.
        if (result.exceptionOrNull() != null) {
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
