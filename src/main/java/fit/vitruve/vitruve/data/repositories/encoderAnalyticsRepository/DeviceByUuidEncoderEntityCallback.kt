/*
 * Converts the result of a Retrofit request for an EncoderEntity into one Result and passes it to
 * the supplied callback. DeviceByUuidAvailabilityCheck enqueues calls with it once the backend is
 * reported available. onResponse sorts HTTP responses by status and, for error statuses, by the
 * "message" field of the JSON error body. onFailure sorts transport exceptions by type.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Custom implementation of [Callback] for handling [Response] objects
 * containing an object of type [EncoderEntity] and refer the handling to
 * the provided [callback].
 *
 */
class DeviceByUuidEncoderEntityCallback(
    /**
     * Function to call.
     */
    private val callback: Function1<Result<EncoderEntity?>, Unit>,
) : Callback<EncoderEntity> {

    /**
     * Override of [Callback]'s onResponse method.
     */
    override fun onResponse(
        call: Call<EncoderEntity>,
        response: Response<EncoderEntity>
    ) {
        val rawResponse: okhttp3.Response = response.raw()
        val statusCode: Int = rawResponse.code

        // body() is only read for 2xx responses; for other statuses the payload is in errorBody(),
        // which is read further down.
        val responseBody: EncoderEntity? = if (response.isSuccessful) {
            response.body()
        } else {
            null
        }

        @Suppress("CAST_NEVER_SUCCEEDS")
        val deviceRequestResult: Result<EncoderEntity?> = if (EncoderEntity::class.java
            == Unit::class.java
            && statusCode in 200..299
        ) {
            Result.success(Unit as EncoderEntity)
        } else if (responseBody != null && statusCode in 200..299) {
            Result.success(responseBody)
        } else {
            // A 2xx response with a null body, such as a 204, also lands here and, with no message
            // to extract, ends as InvalidResponse.
            when (statusCode) {
                // 408 and 401 are mapped without reading the error body, so no server message is
                // kept for them.
                HttpURLConnection.HTTP_CLIENT_TIMEOUT ->
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(null)
                        )
                    )

                HttpURLConnection.HTTP_UNAUTHORIZED ->
                    Result.failure(
                        AuthenticationError.Unauthorized
                    )

                else -> {
                    // string() consumes the body stream, so the text is read once here and reused
                    // by every result built below.
                    val responseBodyPayload: String? = response.errorBody()?.string()
                    var jsonObject: JsonElement? = null
                    // Any throw, such as a body that is not a JSON object, is recorded to
                    // Crashlytics and treated as no message.
                    val message: String? = try {
                        jsonObject = JsonParser.parseString(responseBodyPayload)
                        jsonObject?.asJsonObject?.get("message")?.asString
                    } catch (error: Throwable) {
                        Firebase.crashlytics.recordException(error)
                        // Reset so a value parsed before the throw is not forwarded as payload.
                        jsonObject = null
                        null
                    }

                    // Example: a 503 with body {"message":"down"} gives ServerError with the raw
                    // body and "down"; 5xx responses never check for an unauthorized message.
                    when (statusCode) {
                        in 500..599 -> {
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    responseBodyPayload,
                                    message,
                                )
                            )
                        }

                        else -> {
                            if (message == null) {
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        responseBodyPayload,
                                        jsonObject,
                                        null,
                                    )
                                )
                            } else if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                // A message starting with ErrorMessage.UNAUTHORIZED's raw value,
                                // ignoring case, becomes Unauthorized even when the status is not
                                // 401.
                                Result.failure(
                                    AuthenticationError.Unauthorized
                                )
                            } else {
                                Result.failure(
                                    NetworkServiceError.InvalidResponse(
                                        statusCode,
                                        responseBodyPayload,
                                        jsonObject,
                                        message,
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        callback(deviceRequestResult)
    }

    /**
     * Override of [Callback]'s onFailure method.
     */
    override fun onFailure(call: Call<EncoderEntity>, t: Throwable) {
        // These failures have no HTTP status. Unknown host and socket timeout get their own
        // ConnectionFailure cases that keep the exception; anything else is wrapped as Failure.
        when (t) {
            is UnknownHostException ->
                callback(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t)
                        )
                    )
                )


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
                callback(
                    Result.failure(
                        NetworkServiceError.Failure(t)
                    )
                )
            }
        }
    }
}
