/*
 * Turns each response or transport failure of an encoder save call into a typed Result. Every
 * outcome passes through deliver, which sends successes and non-retryable errors straight to the
 * callback and returns retryable ones. For a returned error, the injected
 * FirebaseAuthenticationDataSource is asked for a forced token refresh, with an
 * EncoderTokenRefreshCallback that carries the same callback, callRef, repository, token, entity
 * and that error. So each pass through this class either calls the callback once or starts a
 * refresh instead. Non-2xx responses are classified in order: 401, 408, then by parsed error body:
 * 5xx, missing message, unauthorized prefix, duplicate-UUID message, anything else.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.DeviceDataError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The class itself only calls callback. The other constructor values are forwarded unchanged to
 * every EncoderTokenRefreshCallback it creates.
 */
internal class EncoderSaveCallback(
    private val callback: (Result<EncoderEntity>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<EncoderEntity>?>,
    private val repository: DefaultEncoderAnalyticsRepository,
    private val token: String,
    private val encoderEntity: EncoderEntity,
) : Callback<EncoderEntity> {
    override fun onResponse(call: Call<EncoderEntity>, response: Response<EncoderEntity>) {
        // This is the HTTP status. All branches below switch on it before looking at the body.
        val code = response.raw().code

        // A body is kept only for 2xx responses. A 2xx response with a null body skips both
        // success branches and reaches the when on code. For example, 204 with no body gives a
        // null error body, the parse fails, and the result is InvalidResponse(204) delivered as a
        // failure.
        val data = if (response.isSuccessful) response.body() else null

        // Special case for Unit response type (Unit response can have any/none response/error body)
        if (EncoderEntity::class == Unit.javaClass.kotlin && code in 200..299) {
            val result = Result.success(Unit as EncoderEntity)

            // Success or final error - callback handled it
            val throwable = deliver(result) ?: return

            // Transient error - refresh the token and retry
            authenticationSource().refreshToken(
                true,
                EncoderTokenRefreshCallback(callback, callRef, throwable, repository, token, encoderEntity)
            )
            return
        }

        // Successful response with a body
        if (data != null && code in 200..299) {
            // deliver calls the callback on success and returns null, so the `?: return` below
            // exits here.
            val result = Result.success(data)

            // Success or final error - callback handled it
            val throwable = deliver(result) ?: return

            // Transient error - refresh the token and retry
            authenticationSource().refreshToken(
                true,
                EncoderTokenRefreshCallback(callback, callRef, throwable, repository, token, encoderEntity)
            )
            return
        }

        // 401 maps to AuthenticationError.Unauthorized, which shouldRetry accepts. That means a
        // 401 never reaches the callback from this class and always starts a forced refresh.
        when (code) {
            401 -> {
                val throwable = deliver(Result.failure(AuthenticationError.Unauthorized)) ?: return
                authenticationSource().refreshToken(
                    true,
                    EncoderTokenRefreshCallback(callback, callRef, throwable, repository, token, encoderEntity)
                )
            }

            // A 408 becomes a Timeout with no inner exception. A refresh starts only if
            // shouldRetry accepts that error.
            408 -> {
                val throwable = deliver(
                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                ) ?: return
                authenticationSource().refreshToken(
                    true,
                    EncoderTokenRefreshCallback(callback, callRef, throwable, repository, token, encoderEntity)
                )
            }

            else -> {
                // string() consumes the error body. It is read once and the same text is reused
                // for parsing and for the error objects.
                val errorBodyString = response.errorBody()?.string()

                // Any exception here, such as a null or non-JSON body, JSON that is not an object,
                // or a message that cannot be read as a string, yields (null, null) and is
                // recorded in Crashlytics. Classification then continues with those nulls.
                val (errorBodyJson, errorMessage) = try {
                    val json = JsonParser.parseString(errorBodyString)

                    Pair(json, json?.asJsonObject?.get("message")?.asString)
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)

                    Pair(null, null)
                }

                when {
                    // This branch is checked before the message, so every 5xx becomes ServerError
                    // whatever its body contains.
                    code in 500..599 -> {
                        val throwable = deliver(
                            Result.failure(
                                NetworkServiceError.ServerError(errorBodyString, errorMessage)
                            )
                        ) ?: return
                        authenticationSource().refreshToken(
                            true,
                            EncoderTokenRefreshCallback(callback, callRef, throwable, repository, token, encoderEntity)
                        )
                    }

                    // When errorMessage is null, the error is an InvalidResponse with no message.
                    // Past this branch, errorMessage is smart-cast to non-null for the branches
                    // below.
                    errorMessage == null -> {
                        val throwable = deliver(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code, errorBodyString, errorBodyJson, null
                                )
                            )
                        ) ?: return
                        authenticationSource().refreshToken(
                            true,
                            EncoderTokenRefreshCallback(callback, callRef, throwable, repository, token, encoderEntity)
                        )
                    }

                    // This is a case-insensitive prefix match. A message that starts with the
                    // UNAUTHORIZED raw value, in any letter case, is treated like a 401.
                    errorMessage.uppercase(Locale.ROOT).startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT)) -> {
                        val throwable = deliver(Result.failure(AuthenticationError.Unauthorized)) ?: return
                        authenticationSource().refreshToken(
                            true,
                            EncoderTokenRefreshCallback(callback, callRef, throwable, repository, token, encoderEntity)
                        )
                    }

                    else -> {
                        // Only the message is upper-cased. It is compared for equality with the
                        // raw value exactly as stored.
                        val knownError: Throwable? =
                            if (errorMessage.uppercase(Locale.ROOT) == ErrorMessage.ALREADY_EXISTS_DEVICE_WITH_SAME_UUID.rawValue) {
                                DeviceDataError.AlreadyExistsDeviceWithSameUUid()
                            } else {
                                null
                            }

                        if (knownError != null) {
                            val throwable = deliver(Result.failure(knownError)) ?: return
                            authenticationSource().refreshToken(
                                true,
                                EncoderTokenRefreshCallback(callback, callRef, throwable, repository, token, encoderEntity)
                            )
                        } else {
                            // Unrecognised messages are kept in InvalidResponse together with the
                            // code, the raw body and the parsed JSON.
                            val throwable = deliver(
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        code, errorBodyString, errorBodyJson, errorMessage
                                    )
                                )
                            ) ?: return
                            authenticationSource().refreshToken(
                                true,
                                EncoderTokenRefreshCallback(callback, callRef, throwable, repository, token, encoderEntity)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Transport failures are classified the same way as in the token-refresh retry path. The same
     * deliver-or-refresh rule then applies.
     */
    override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                val throwable = deliver(
                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
                ) ?: return
                authenticationSource().refreshToken(
                    true,
                    EncoderTokenRefreshCallback(callback, callRef, throwable, repository, token, encoderEntity)
                )
            }

            is SocketTimeoutException -> {
                val throwable = deliver(
                    Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
                ) ?: return
                authenticationSource().refreshToken(
                    true,
                    EncoderTokenRefreshCallback(callback, callRef, throwable, repository, token, encoderEntity)
                )
            }

            else -> {
                val throwable = deliver(Result.failure(NetworkServiceError.Failure(t))) ?: return
                authenticationSource().refreshToken(
                    true,
                    EncoderTokenRefreshCallback(callback, callRef, throwable, repository, token, encoderEntity)
                )
            }
        }
    }

    /**
     * Worked cases: an InvalidResponse with httpCode 503 or 401 returns true, while an
     * InvalidResponse with httpCode 400 returns false and goes straight to the callback.
     */
    private fun shouldRetry(e: Throwable): Boolean =
        e is AuthenticationError.Unauthorized ||
            (e is NetworkServiceError.InvalidResponse && (e.httpCode == 401 || e.httpCode in 500..599))

    /**
     * Call [callback] for all results except for
     * transient errors (auth or server) that can be retried.
     *
     * Returns the [Throwable] when it should be retried.
     *
     * Returns null when the callback has been handled.
     */
    private fun deliver(result: Result<EncoderEntity>): Throwable? {
        // Deliver data to clients
        if (result.isSuccess) callback(result)

        // A successful result has no exception, so the function returns null after the callback
        // above has already run.
        val throwable = result.exceptionOrNull() ?: return null

        // Non-retryable errors are delivered here, so the caller never also starts a refresh for
        // them.
        if (!shouldRetry(throwable)) {
            callback(Result.failure(throwable))
            return null
        }

        // In this case the callback has not been called, and the caller is responsible for
        // starting the refresh.
        return throwable
    }

    /**
     * The data source is looked up on every use rather than held in a field.
     */
    private fun authenticationSource(): FirebaseAuthenticationDataSource =
        getInjected(FirebaseAuthenticationDataSource::class)
}
