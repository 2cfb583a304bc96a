/*
 * Turns the outcome of a Retrofit request for an EncoderEntity into a single Result passed to the
 * wrapped callback. Transport failures arrive in onFailure and are split into host-resolution,
 * timeout and generic errors. HTTP responses arrive in onResponse, where the status code picks the
 * case: a 2xx with a body succeeds, 401 and 408 map to fixed errors, and any other response has
 * its error body parsed for a "message" field. Each path calls the callback exactly once.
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

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * This callback deals with translating the [retrofit2.Call] API callback into a callback that
 * requires the use of [Result].
 */
internal class GetDeviceByUuidAfterRefreshCallback(private val callback: (Result<EncoderEntity>) -> Unit) :
    Callback<EncoderEntity> {

    override fun onResponse(
        call: Call<EncoderEntity>,
        response: Response<EncoderEntity>
    ) {
        val statusCode = response.raw().code
        // The body is read only on success, so a 2xx without a body, such as an empty 204, skips
        // both success branches and ends as an InvalidResponse for 204 with no message.
        val body = if (response.isSuccessful) response.body() else null

        callback(
            when {
                EncoderEntity::class == Unit::class && statusCode in 200 until 300 ->
                    Result.success(Unit as EncoderEntity)

                body != null && statusCode in 200 until 300 -> Result.success(body)

                // Unauthorized
                statusCode == 401 -> Result.failure(AuthenticationError.Unauthorized)

                // Timeout: happens on status code 408 (Request Timeout).
                statusCode == 408 -> Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null),
                    ),
                )

                else -> {
                    // string() consumes the error body, so it is read once here and the same text
                    // is reused for parsing and for every error value below.
                    val json = response.errorBody()?.string()

                    var jsonElement: JsonElement? = null
                    val apiError =
                        try {
                            jsonElement = JsonParser.parseString(json)
                            jsonElement?.asJsonObject?.get("message")?.asString
                        } catch (exception: Throwable) {
                            Firebase.crashlytics.recordException(exception)

                            // Parsing can succeed while asJsonObject or asString then throws, for
                            // example on a JSON array, so the element is cleared to keep a
                            // half-read value out of InvalidResponse.
                            jsonElement = null
                            null
                        }

                    // A 5xx status is checked before the message, so a 503 becomes ServerError
                    // even when its message would match the unauthorized prefix.
                    if (statusCode in (500 until 600)) {
                        Result.failure(
                            NetworkServiceError.ServerError(
                                json,
                                apiError,
                            ),
                        )
                    } else if (apiError == null) {
                        // Reached for statuses outside 5xx whose body yields no readable message,
                        // such as a 404 with an empty body.
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode,
                                json,
                                jsonElement,
                                null,
                            ),
                        )
                    } else if (
                        apiError
                            .uppercase(Locale.ROOT)
                            .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
                    ) {
                        // Both sides are uppercased with the root locale, so the prefix match
                        // ignores case and gives the same result on any device language.
                        Result.failure(AuthenticationError.Unauthorized)
                    } else {
                        Result.failure(
                            NetworkServiceError.InvalidResponse(
                                statusCode,
                                json,
                                jsonElement,
                                apiError,
                            ),
                        )
                    }
                }
            },
        )
    }

    /**
     * Called when no HTTP response was received; the original Throwable is kept as the cause in
     * every branch.
     */
    override fun onFailure(call: Call<EncoderEntity>, t: Throwable) = when (t) {
        is UnknownHostException -> {
            val networkError = NetworkServiceError.ConnectionError(
                ConnectionFailure.CannotResolveHost(
                    t,
                ),
            )

            callback(Result.failure(networkError))
        }

        is SocketTimeoutException -> {
            val networkError = NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(
                    t,
                ),
            )

            callback(Result.failure(networkError))
        }

        // Generic error.
        else -> callback(
            Result.failure(
                NetworkServiceError.Failure(
                    t,
                ),
            ),
        )
    }
}
