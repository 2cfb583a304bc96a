/*
 * Builds Retrofit services whose OkHttp client swaps in a freshly obtained Firebase token on
 * authorized requests, and wraps Retrofit calls into cancellable tasks that report a Result.
 * createTask first checks local connectivity, then asks AvailabilityRepository whether the backend
 * is reachable, and only then enqueues the call. Each response is mapped to a success, or to a
 * connection, server, authentication or invalid-response error. Unauthorized errors force a token
 * refresh whose callback, TokenRefreshRetry, rebuilds and resends the call and writes it back
 * through setCall into the shared call variable that cancel uses.
 */
package fit.vitruve.vitruve.data.utils

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitUtils {


    fun <T> createService(baseUrl: String, serviceClass: Class<T>): T {
        // Nulls are written out rather than dropped, and lenient parsing accepts slightly
        // malformed JSON bodies.
        val gson = GsonBuilder()
            .serializeNulls()
            .setLenient()
            .create()
        // The interceptor runs on every request of this client, so each call goes through
        // authorize before reaching the network.
        val clientBuilder = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(::authorize)
        val client = clientBuilder.build()
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)

            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()
        // Retrofit generates the implementation of the serviceClass interface, bound to this
        // client and Gson converter.
        return retrofit.create(serviceClass)
    }


    // Refreshes the Firebase token for requests that carry an Authorization header
    private fun authorize(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        val bearerToken = request.header("Authorization")
        // An absent or empty Authorization header means the request is sent unchanged and no token
        // work is done.
        if(bearerToken.isNullOrEmpty()) return chain.proceed(request)
        // runBlocking holds the OkHttp thread until the token callback resumes the continuation,
        // turning the callback API into the synchronous value chain.proceed needs.
        return chain.proceed(runBlocking {
            // A Result is either success or failure, so exactly one of the two branches below
            // resumes the continuation.
            suspendCoroutine<Request> { continuation ->
                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                    force = false,
                    callback = { tokenResult ->
                        if (tokenResult.isSuccess) {
                            val token = tokenResult.getOrThrow()
                            // Only logs whether the cached token matched the one already in the
                            // header; it does not change the flow.
                            Log.d("retrofitInterceptor","Obtained token, Are same: "
                                        + (bearerToken == "Bearer $token"))
                            // Replaces the injected FirebaseToken so later consumers get the token
                            // just obtained.
                            registerSingleton<FirebaseToken> { FirebaseToken(token) }
                            // header() replaces the existing Authorization value instead of adding
                            // a second one.
                            val authorizedRequest = request.newBuilder()
                                .header("Authorization", "Bearer $token")
                                .build()
                            continuation.resume(authorizedRequest)
                        }
                        if (tokenResult.exceptionOrNull() != null) {
                            Log.d("retrofitInterceptor","Failed to obtain token...")
                            // On refresh failure the request still goes out with its original
                            // header, leaving the server to reject it if the token is stale.
                            continuation.resume(request)
                        }
                    }
                )
            }
        })
    }


    /**
     * Inline and reified so T::class can be compared with Unit at runtime; returns null only when
     * setting up the call throws.
     */
    inline fun <reified T> createTask(
        crossinline callBuilder: () -> Call<T>,
        crossinline callback: (Result<T>) -> Unit,
        crossinline onErrorMessageReceived: (String) -> Throwable?
    ): CancellableTask? {
        return try {

            // A var so the returned task's cancel reads whatever call is current, including one
            // replaced later by TokenRefreshRetry through setCall.
            var call: Call<T>? = null

            val builtCall = callBuilder()
            call = builtCall
            // With no network the callback fails at once and nothing is enqueued, yet a task is
            // still returned for the built call.
            if (!NetworkUtils().isNetworkAvailable())
                callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))

            else {
                // The availability check is asynchronous, so the call is enqueued from inside its
                // callback.
                getInjected(AvailabilityRepository::class).isAvailable { available ->

                    if (!available) {
                        callback(
                            Result.failure(NetworkServiceError.ConnectionError(
                            ConnectionFailure.BackendServerUnreachable)
                        ))
                    } else
                    builtCall.enqueue(object : Callback<T> {
                        override fun onResponse(enqueuedCall: Call<T>, response: Response<T>) {
                            // The body is read only for successful responses; error responses go
                            // through errorBody below.
                            val body = if (response.isSuccessful) response.body() else null
                            val httpCode = response.raw().code
                            // Unit endpoints succeed on any 2xx even without a body, e.g. a 204
                            // with T = Unit reports success.
                            if (T::class == Unit::class && httpCode in 200..299) {
                                // The unchecked cast holds because T was just shown to be Unit.
                                callback(Result.success(Unit as T))

                                return
                            }
                            // For non-Unit types a 2xx with a null body is not a success and falls
                            // through to the error mapping below.
                            if(body != null && httpCode in 200..299) {
                                callback(Result.success(body))
                                return
                            }
                            // 408 and 401 are mapped from the status alone, without reading the
                            // error body.
                            val error =  when(httpCode){
                                408 -> NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                                401 -> AuthenticationError.Unauthorized
                                else -> {
                                    // string() consumes the error body, so it is read once here
                                    // and reused below.
                                    val errorBody = response.errorBody()?.string()
                                    var asJson: JsonElement? = null
                                    var message: String? = null
                                    try {
                                        // The message comes from a top-level "message" field; a
                                        // body that is not a JSON object throws here, is recorded,
                                        // and leaves asJson null.
                                        asJson = JsonParser.parseString(errorBody)
                                        message = asJson?.asJsonObject?.get("message")?.asString
                                    } catch (e: Throwable) {
                                        Firebase.crashlytics.recordException(e)
                                        asJson = null
                                    }
                                    when {
                                        // Tested first, so any 5xx becomes ServerError even when
                                        // the body carries a message.
                                        httpCode in 500..599 ->
                                            NetworkServiceError.ServerError(errorBody, message)
                                        message == null ->
                                            NetworkServiceError.InvalidResponse(
                                                httpCode, errorBody, asJson, null)
                                        // Case-insensitive prefix match, so a message beginning
                                        // with the UNAUTHORIZED raw value in any casing counts as
                                        // an authentication failure.
                                        message.uppercase().startsWith(
                                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                                    AuthenticationError.Unauthorized
                                        else -> {

                                            // The caller gets the uppercased message and may
                                            // return a domain error; null falls back to
                                            // InvalidResponse with the message in its original
                                            // casing.
                                            val error = onErrorMessageReceived(message.uppercase())
                                            error ?: NetworkServiceError.InvalidResponse(
                                                httpCode, errorBody, asJson, message)

                                        }
                                    }
                                }
                            }
                            // Errors that suggest a stale token start a forced refresh instead of
                            // being reported; a plain 401 reaches here as Unauthorized.
                            if(error is AuthenticationError.Unauthorized ||
                                (error is NetworkServiceError.InvalidResponse &&
                                        (error.httpCode == 401 ||
                                                error.httpCode in 500..599))) {
                                // The crossinline parameters are wrapped in new lambdas because
                                // inline function parameters cannot be passed on as values;
                                // setCall lets the retry replace the call that cancel targets.
                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                    true,
                                    TokenRefreshRetry<T>(
                                        callBuilder = { callBuilder() },
                                        callback = { callback(it) },
                                        onErrorMessageReceived = { onErrorMessageReceived(it) },
                                        setCall = { call = it },
                                        error = error,
                                        expectsUnit = T::class == Unit::class
                                    )

                                )
                                // The caller's callback is not invoked here; TokenRefreshRetry
                                // delivers the final result.
                                return
                            }
                             else {
                                 // Every other mapped error is reported to the caller without a
                                 // retry.
                                 callback(Result.failure(error))
                            }

                        }

                        override fun onFailure(enqueuedCall: Call<T>, t: Throwable) {
                            // Transport failures are mapped by exception type: unresolved host and
                            // socket timeout get their own connection errors, anything else is
                            // wrapped as Failure.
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
                            if(error is AuthenticationError.Unauthorized ||
                                (error is NetworkServiceError.InvalidResponse &&
                                        (error.httpCode == 401 ||
                                                error.httpCode in 500..599))) {
                                getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
                                    true,
                                    TokenRefreshRetry<T>(
                                        callBuilder = { callBuilder() },
                                        callback = { callback(it) },
                                        onErrorMessageReceived = { onErrorMessageReceived(it) },
                                        setCall = { call = it },
                                        error = error,
                                        expectsUnit = T::class == Unit::class
                                    )

                                )
                                return
                            }
                             else {
                                // Transport errors reach the caller directly.
                                callback(Result.failure(error))
                            }
                                    }
                    })
                }
            }
            // The task returned to the caller; it is created after enqueueing has only been
            // scheduled, so the request may still be pending.
            object : CancellableTask {
                override fun cancel() {
                    // call was assigned right after building, before any check, so it holds a
                    // value whenever this object exists; the isCanceled test avoids cancelling
                    // twice.
                    if (!call!!.isCanceled)
                        call!!.cancel()
                }
            }
        } catch (t: Throwable) {
            // Only exceptions thrown synchronously, such as from callBuilder, land here; failures
            // inside the async callbacks are handled by those callbacks.
            callback(Result.failure(NetworkServiceError.Failure(t)))
            Firebase.crashlytics.recordException(t)
            null
        }
    }
}
