/*
 * Maps the reply or transport failure of a Retrofit training-with-sets request into one Result for
 * a callback. A 2xx reply with a body succeeds. Any other reply is classified by status and JSON
 * error body as unauthorized, timeout, server error or invalid response. Network exceptions
 * reaching onFailure become connection or generic failures.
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
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrainingContinuationResponseCallback(private val callback: (Result<TrainingWithSetsDto>) -> Unit) :
    Callback<TrainingWithSetsDto> {

    override fun onResponse(call: Call<TrainingWithSetsDto>, response: Response<TrainingWithSetsDto>) {
        val code = response.raw().code
        // Stays null unless the reply is 2xx and has a decodable body, so an empty 2xx reply falls
        // into the error branch.
        val training = if (response.isSuccessful) response.body() else null

        when {
            // A Unit response carries no body, so any 2xx code counts as success
            TrainingWithSetsDto::class == Unit::class && code in 200..299 ->
                callback(Result.success(Unit as TrainingWithSetsDto))
            training == null || code !in 200..299 -> {
                val error: Throwable = when (code) {
                    // 401 and 408 need no body; the 408 Timeout has no cause to carry, hence null.
                    HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError.Unauthorized

                    HttpURLConnection.HTTP_CLIENT_TIMEOUT -> NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )

                    else -> {
                        // A ResponseBody can be consumed only once, so the text is held for both
                        // parsing and the error objects; Retrofit gives no error body for 2xx
                        // replies, so it is null there.
                        val errorBody = response.errorBody()?.string()
                        var parsed: JsonElement? = null
                        // Anything that is not a JSON object, or a missing body, throws here; the
                        // exception is recorded and both parsed and errorMessage end up null. An
                        // object lacking "message" gives a null message without throwing.
                        val errorMessage = try {
                            parsed = JsonParser.parseString(errorBody)
                            parsed?.asJsonObject?.get("message")?.asString
                        } catch (error: Throwable) {
                            Firebase.crashlytics.recordException(error)
                            parsed = null
                            null
                        }
                        // 5xx becomes ServerError. Other codes, such as 403 with {"message":"x"},
                        // become InvalidResponse(403, body, tree, "x") unless the message starts,
                        // ignoring case, with the unauthorized text.
                        when (code) {
                            in HttpURLConnection.HTTP_INTERNAL_ERROR until 600 -> NetworkServiceError.ServerError(
                                errorBody,
                                errorMessage
                            )

                            else -> when (errorMessage?.uppercase()?.startsWith(
                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                            )) {
                                true -> AuthenticationError.Unauthorized
                                else -> NetworkServiceError.InvalidResponse(
                                    code,
                                    errorBody,
                                    parsed,
                                    errorMessage
                                )
                            }
                        }
                    }
                }
                callback(Result.failure(error))
            }

            else -> {
                callback(Result.success(training))
            }
        }
    }

    /**
     * Reached only when no HTTP reply exists: UnknownHostException and SocketTimeoutException keep
     * their cause inside a ConnectionError, and all other exceptions become Failure.
     */
    override fun onFailure(call: Call<TrainingWithSetsDto>, t: Throwable) {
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
