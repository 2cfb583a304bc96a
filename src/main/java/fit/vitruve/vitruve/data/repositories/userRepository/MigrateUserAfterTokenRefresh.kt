/*
 * Resumes a user migration request once a token refresh completes. The refresh result is passed in
 * through invoke. On success, it registers the new token, builds the migration call for uid, and
 * checks device connectivity and then backend availability before enqueuing the call. An inline
 * Retrofit callback turns the HTTP code and error body into a Result. The outcome goes back
 * through callback, and the created call is written into the shared callRef.
 */
package fit.vitruve.vitruve.data.repositories.userRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.MigrationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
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
 * error is the failure reported when the refresh itself fails, callRef receives the migration call
 * so other holders of the same reference can reach it, and uid is sent as the request body.
 */
internal class MigrateUserAfterTokenRefresh(
    private val callback: (Result<Unit>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<Unit>>,
    private val error: Throwable,
    private val repository: DefaultUserRepository,
    private val token: String,
    private val uid: String
): ((Result<String>) -> Unit) {
    /**
     * Kotlin's onSuccess and onFailure run for mutually exclusive outcomes, so exactly one of the
     * two blocks below handles a given refresh result.
     */
    override fun invoke(new: Result<String>) {
        new.onSuccess {  newToken ->
            try {
                // Registers the refreshed token as the FirebaseToken singleton before the request
                // is built.
                registerSingleton(FirebaseToken::class) { FirebaseToken(newToken) }
                // The call is created before any availability check, so it exists and is stored
                // into callRef even when a check fails and it is never enqueued.
                val call = this.repository.userServiceDataSource.migrateUserFromRealtimeDBToFirestoreDB(BearerToken(newToken).toString(), mapOf("uid" to this.uid))
                // Fails fast with NetworkUnavailable when the device has no network, without
                // asking the backend.
                if (!NetworkUtils().isNetworkAvailable()) {
                    this.callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    val availabilityRepository = getInjected(AvailabilityRepository::class)
                    // The call is enqueued only if the backend reports itself available; otherwise
                    // the callback gets BackendServerUnreachable.
                    availabilityRepository.isAvailable { available: Boolean ->
                        if (available) {
                            val response = object: Callback<Unit> {
                                override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                                    // The code comes from the raw HTTP response, and a body is
                                    // read only for successful responses.
                                    val code: Int = response.raw().code
                                    val body: Unit? = if (response.isSuccessful) response.body() else null

                                    val result: Result<Unit> =
                                        // A Unit response carries no body, so any 2xx code counts as success
                                        if (Unit::class == Unit::class && code in 200..299) {
                                            val rawValue = body ?: Unit
                                            Result.success(rawValue)
                                        } else if (body != null && code in 200..299) {
                                            Result.success(body)
                                        } else {
                                            // 401 and 408 are mapped straight to errors without
                                            // reading the error body; a 408 has no throwable, so
                                            // Timeout gets null.
                                            if (code == 401) {
                                                Result.failure(AuthenticationError.Unauthorized)
                                            } else if (code == 408) {
                                                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                                            } else {
                                                // For any other non-2xx code, the error body is read
                                                // once as a string and parsed below.
                                                val body: String? = response.errorBody()?.string()
                                                var jsonObject: JsonObject?

                                                var messageStr: String? = null
                                                var formattedResponse: JsonElement? = null

                                                // If the body is missing, is not JSON, or is not an
                                                // object with a string message, the exception is
                                                // recorded, formattedResponse is reset to null and
                                                // messageStr stays null.
                                                try {
                                                    formattedResponse = JsonParser.parseString(body)
                                                    jsonObject = formattedResponse.asJsonObject
                                                    messageStr = jsonObject["message"]?.asString
                                                } catch (exception: Throwable)
                                                {
                                                    Firebase.crashlytics.recordException(exception)
                                                    formattedResponse = null
                                                }

                                                // Any 5xx becomes ServerError whether or not a
                                                // message was parsed; for example, 503 with
                                                // {"message":"x"} gives ServerError(body, "x").
                                                if (code in 500..599) {
                                                    Result.failure(NetworkServiceError.ServerError(body, messageStr))
                                                } else {
                                                    // With no message, the error is InvalidResponse
                                                    // carrying the code, the raw body and any parsed
                                                    // JSON.
                                                    if (messageStr == null) {
                                                        Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                code,
                                                                body,
                                                                formattedResponse,
                                                                null
                                                            )
                                                        )
                                                    } else {
                                                        // Unauthorized is matched case-insensitively and by
                                                        // prefix, so extra text after the expected phrase
                                                        // still counts.
                                                        if (messageStr.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                                            Result.failure(AuthenticationError.Unauthorized)
                                                        } else {
                                                            var error: MigrationError? = null
                                                            // Only the message is uppercased here, so a match
                                                            // needs the rawValue to equal the uppercased message
                                                            // exactly.
                                                            if (messageStr.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue) {
                                                                error = MigrationError.MissingValueForUid
                                                            } else if (messageStr.uppercase() == ErrorMessage.NO_DATA_IN_REALTIME_DB.rawValue) {
                                                                error = MigrationError.NoMigrationNeeded
                                                            }

                                                            // This branch reports through callback itself and
                                                            // returns from onResponse, which skips the shared
                                                            // callback call below so the callback runs once per
                                                            // response.
                                                            if (error != null) {
                                                                this@MigrateUserAfterTokenRefresh.callback(Result.failure(error))
                                                            } else {
                                                                this@MigrateUserAfterTokenRefresh.callback(
                                                                    Result.failure(
                                                                        NetworkServiceError.InvalidResponse(
                                                                            code,
                                                                            body,
                                                                            formattedResponse,
                                                                            messageStr
                                                                        )
                                                                    )
                                                                )
                                                            }

                                                            return
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    // Reached by every path that produced a value for result: 2xx,
                                    // 401, 408, 5xx, a missing message, or an unauthorized
                                    // message.
                                    this@MigrateUserAfterTokenRefresh.callback(result)
                                }

                                override fun onFailure(call: Call<Unit>, throwable: Throwable) {
                                    // Transport failures are sorted by exception type: an
                                    // unresolvable host, a socket timeout, or any other throwable
                                    // as Failure.
                                    val error: NetworkServiceError = if (throwable is UnknownHostException) {
                                        NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(throwable))
                                    } else if (throwable is SocketTimeoutException) {
                                        NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(throwable))
                                    } else {
                                        NetworkServiceError.Failure(throwable)
                                    }

                                    this@MigrateUserAfterTokenRefresh.callback(Result.failure(error))
                                }
                            }
                            // Enqueuing is asynchronous, so the outcome arrives later through
                            // onResponse or onFailure.
                            call.enqueue(response)
                        } else {
                            this@MigrateUserAfterTokenRefresh.callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.BackendServerUnreachable)))
                        }
                    }
                }

                callRef.element = call
            } catch (exception: Throwable) {
                // Catches only exceptions thrown synchronously while registering, building or
                // checking; exceptions raised later inside the asynchronous callbacks do not reach
                // this block.
                this@MigrateUserAfterTokenRefresh.callback(Result.failure(NetworkServiceError.Failure(exception)))
                Firebase.crashlytics.recordException(exception)
            }
        }

        new.onFailure {
            Log.e("retrofit", "Could not refresh token")
            // Reports the error given to the constructor, not the refresh failure, so the caller
            // sees the failure that triggered the refresh.
            this@MigrateUserAfterTokenRefresh.callback(Result.failure(error))
        }
    }
}
