/*
 * Maps a Retrofit response or transport failure for a training request into one Result passed to
 * the wrapped callback. onResponse treats a 2xx with a non-null body as success. Otherwise it
 * decides by status code. For codes other than 401 and 408 it parses the error body as JSON to
 * read a message field, then picks ServerError, AuthenticationError.Unauthorized or
 * InvalidResponse. onFailure maps host-resolution and socket-timeout exceptions to ConnectionError
 * and any other throwable to Failure.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrainingResponseCallback(
    private val callback: (Result<TrainingWithSetsDto>) -> Unit,
) : Callback<TrainingWithSetsDto> {

    override fun onResponse(
        call: Call<TrainingWithSetsDto>,
        response: Response<TrainingWithSetsDto>,
    ) {
        val result = response.code().let {
            // A 2xx with a null body falls through to the error mapping. For example, a 204 with
            // no body reaches the else branch, where parsing the absent error body throws and is
            // caught, giving InvalidResponse(204, null, null, null).
            val responseBody = if (response.isSuccessful) response.body() else null

            if (TrainingWithSetsDto::class == Unit::class && it in 200..299) {
                @Suppress("UNCHECKED_CAST")
                val unit = Unit as TrainingWithSetsDto
                return@let Result.success(unit)
            } else if (responseBody != null && it in 200..299) {
                return@let Result.success(responseBody)
            }

            return@let when (it) {
                // 401 and 408 are decided by status code alone, and the error body is never read.
                401 -> Result.failure(AuthenticationError.Unauthorized)
                408 -> Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
                )
                else -> {
                    val error = response.errorBody()?.string().let { body ->
                        var jsonObject: JsonElement? = null
                        val errorMessage = try {
                            // Malformed JSON, or JSON that is not an object, makes the Gson
                            // accessors throw. The exception is recorded and leaves both
                            // jsonObject and errorMessage null.
                            jsonObject = JsonParser.parseString(body)
                            jsonObject?.asJsonObject?.get("message")?.asString
                        } catch (exception: Throwable) {
                            Firebase.crashlytics.recordException(exception)
                            jsonObject = null
                            null
                        }

                        // Any 5xx becomes ServerError with the raw body and the parsed message, if
                        // any. For example, a 503 whose body has message "down" yields
                        // ServerError(body, "down").
                        if (it in 500..599) {
                            NetworkServiceError.ServerError(body, errorMessage)
                        } else if (errorMessage != null) {
                            // Locale.ROOT keeps upper-casing independent of the device language,
                            // so the prefix comparison below behaves the same everywhere.
                            val upperCaseErrorMessage = errorMessage.uppercase(Locale.ROOT)
                            // try to decode error message
                            val defaultError =
                                NetworkServiceError.InvalidResponse(it, body, jsonObject, errorMessage)
                            when {
                                // This is a case-insensitive prefix match. A non-5xx whose message
                                // starts with the UNAUTHORIZED raw value becomes Unauthorized even
                                // for a 400 or 403; any other message keeps the InvalidResponse
                                // built above.
                                upperCaseErrorMessage.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(
                                    Locale.ROOT)) -> AuthenticationError.Unauthorized
                                else -> defaultError
                            }
                        } else {
                            // A non-5xx with no readable message keeps only the code, the body and
                            // whatever JSON parsed.
                            NetworkServiceError.InvalidResponse(it, body, jsonObject, null)
                        }
                    }
                    Result.failure(error)
                }
            }

        }
        callback(result)
    }

    override fun onFailure(
        call: Call<TrainingWithSetsDto>,
        t: Throwable,
    ) {
        // Each transport failure produces exactly one callback. A timeout here carries its
        // exception, while the 408 path above passes null to Timeout.
        when (t) {
            is UnknownHostException -> Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
            )
            is SocketTimeoutException -> Result.failure(
                NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
            )
            else -> Result.failure(NetworkServiceError.Failure(t))
        }.let { result -> callback(result) }
    }
}
