/*
 * Maps the outcome of a Retrofit call for a training with its sets into a single Result for a
 * RetryTrainingResultCallback. Retrofit calls onResponse when an HTTP reply arrives and onFailure
 * when none does, and each builds one Result and invokes the callback at its end. A reply succeeds
 * only with a 2xx status and a body; other replies are sorted by status code and then by the
 * "message" field of a JSON error body.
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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

typealias RetryTrainingResultCallback = (Result<TrainingWithSetsDto>) -> Unit

class RetryTrainingResponseCallback(
    private val callback: RetryTrainingResultCallback
) : Callback<TrainingWithSetsDto> {

    override fun onResponse(call: Call<TrainingWithSetsDto>, response: Response<TrainingWithSetsDto>) {
        val statusCode = response.raw().code
        // The body is only read on success, so a 2xx without a body reaches the when below and
        // ends as InvalidResponse with a null message.
        val body = if (response.isSuccessful) response.body() else null
        val result: Result<TrainingWithSetsDto> = if (TrainingWithSetsDto::class == Unit::class && statusCode in 200..299) {
            @Suppress("UNCHECKED_CAST")
            Result.success(Unit as TrainingWithSetsDto)
        } else if (body != null && statusCode in 200..299) {
            Result.success(body)
        } else when (statusCode) {
            // 401 is decided from the status alone, without reading the error body.
            401 -> {
                Result.failure(AuthenticationError.Unauthorized)
            }
            408 -> {
                Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            }
            else -> {
                val errorBodyString = response.errorBody()?.string()
                var jsonElement: JsonElement? = null;
                val errorMessage = try {
                    jsonElement = JsonParser.parseString(errorBodyString)
                    jsonElement?.asJsonObject?.get("message")?.asString
                } catch (error: Throwable) {
                    Firebase.crashlytics.recordException(error)
                    // parseString may already have set jsonElement before asJsonObject throws,
                    // e.g. on an error body of [1]; clearing it keeps the failure from carrying
                    // that element.
                    jsonElement = null
                    null
                }

                // Checked before the message test, so any 5xx is a ServerError even when its
                // message reads as unauthorized.
                if (statusCode in 500..599) {
                    Result.failure(
                        NetworkServiceError.ServerError(
                            errorBodyString,
                            errorMessage
                        )
                    )
                } else if (errorMessage == null) {
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            statusCode,
                            errorBodyString,
                            jsonElement,
                            null
                        )
                    )
                } else if (errorMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                    // Reached when the message starts, ignoring case, with
                    // ErrorMessage.UNAUTHORIZED's raw value, so a status other than 401 can still
                    // yield Unauthorized.
                    Result.failure(
                        AuthenticationError.Unauthorized
                    )
                } else {
                    Result.failure(
                        NetworkServiceError.InvalidResponse(
                            statusCode,
                            errorBodyString,
                            jsonElement,
                            errorMessage
                        )
                    )
                }
            }
        }

        callback(result)

    }

    override fun onFailure(call: Call<TrainingWithSetsDto>, t: Throwable) {
        // The exception type picks the failure: an unresolved host and a socket timeout become
        // ConnectionError, anything else a generic Failure.
        val result: Result<TrainingWithSetsDto> = when (t) {
            is UnknownHostException -> {
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.CannotResolveHost(t)
                    )
                )
            }
            is SocketTimeoutException -> {
                Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(t)
                    )
                )
            }
            else -> {
                Result.failure(
                    NetworkServiceError.Failure(t)
                )
            }
        }
        callback(result)
    }
}
