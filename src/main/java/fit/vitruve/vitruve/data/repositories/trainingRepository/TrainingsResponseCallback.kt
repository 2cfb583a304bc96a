/*
 * Converts a Retrofit response or a transport failure for a trainings list into a Result delivered
 * to one callback. onResponse succeeds only with a non-null body and a 2xx status. Statuses 401
 * and 408 map directly to Unauthorized and to a Timeout connection error. Any other status has its
 * error body parsed as JSON for a message field, which then decides between a ServerError for 5xx,
 * an InvalidResponse, or Unauthorized when the message starts with the unauthorized marker,
 * ignoring case. onFailure maps host-resolution failures and socket timeouts to connection errors,
 * and everything else to a generic Failure.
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
import fit.vitruve.vitruve.data.models.training.TrainingDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class TrainingsResponseCallback(
    private val callback: (Result<List<TrainingDto>>) -> Unit
) : Callback<List<TrainingDto>> {
    override fun onResponse(
        call: Call<List<TrainingDto>>,
        response: Response<List<TrainingDto>>
    ) {
        // The status is read from the raw response, so a 2xx status with a null body does not
        // count as success and goes through the error mapping below.
        val code = response.raw().code
        val body = response.body()

        if (body != null && code in 200..299) {
            callback(Result.success(body))
        } else {
            when (code) {
                401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                // A 408 response carries no throwable to wrap, hence Timeout(null).
                408 -> callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
                else -> {
                    // The error body is read once here and reused as raw text in each error built
                    // below.
                    val errorBodyJson = response.errorBody()?.string()
                    // Any parse problem, including a JSON value that is not an object where
                    // asJsonObject throws, is recorded to Crashlytics and leaves both the parsed
                    // JSON and the message null.
                    val (jsonObject, errorMessage) = try {
                        val json = JsonParser.parseString(errorBodyJson)
                        Pair(json, json?.asJsonObject?.get("message")?.asString)
                    } catch (throwable: Throwable) {
                        Firebase.crashlytics.recordException(throwable)
                        Pair<JsonElement?, String?>(null, null)
                    }

                    when {
                        // 5xx is checked first, so a server error is reported even when a message
                        // was parsed or parsing failed.
                        code in 500..599 -> callback(
                            Result.failure(
                                NetworkServiceError.ServerError(
                                    errorBodyJson,
                                    errorMessage
                                )
                            )
                        )

                        // Without a message, the raw and parsed bodies are still kept in the error
                        // so callers can inspect them.
                        errorMessage == null -> callback(
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    code,
                                    errorBodyJson,
                                    jsonObject,
                                    null
                                )
                            )
                        )

                        else ->
                            if (errorMessage.uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())
                            ) {
                                // For example, a message that begins with the UNAUTHORIZED raw
                                // value in any casing, followed by any suffix, maps to
                                // Unauthorized instead of InvalidResponse.
                                callback(Result.failure(AuthenticationError.Unauthorized))
                            } else {
                                callback(
                                    Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            code,
                                            errorBodyJson,
                                            jsonObject,
                                            errorMessage
                                        )
                                    )
                                )
                            }
                    }
                }
            }
        }
    }

    /**
     * Handles transport-level failures that have no HTTP response; only these two exception types
     * get specific connection errors.
     */
    override fun onFailure(call: Call<List<TrainingDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )
                )
            )

            is SocketTimeoutException -> callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    )
                )
            )

            else -> callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }

}
