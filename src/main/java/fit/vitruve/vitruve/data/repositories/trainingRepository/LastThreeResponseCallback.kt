/*
 * Turns a Retrofit outcome for the last-three-repetitions request into one Result for the caller.
 * Transport exceptions become connection errors or a generic Failure. Responses are sorted by
 * status code into the list body, a timeout, Unauthorized, ServerError or InvalidResponse, using
 * the "message" field of a JSON error body when one can be read. Each path invokes the callback
 * once.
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
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LastThreeResponseCallback (
    private val callback: (result: Result<List<RepetitionDto>>) -> Unit,
): Callback<List<RepetitionDto>> {


    /**
     * Only the exception type is inspected: an unresolvable host maps to CannotResolveHost, a
     * socket timeout to Timeout, and anything else to Failure wrapping the throwable.
     */
    override fun onFailure(call: Call<List<RepetitionDto>>, t: Throwable) {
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

    override fun onResponse(
        call: Call<List<RepetitionDto>>,
        response: Response<List<RepetitionDto>>
    ) {
        val responseCode = response.code()
        // The body is read only for 2xx responses. A 2xx with a null body falls through to the
        // status checks and, lacking a readable message, ends as InvalidResponse carrying that 2xx
        // code.
        val body = if(response.isSuccessful) response.body() else null
        val result = if(List::class ==Unit::class && responseCode in 200..299){
            @Suppress("UNCHECKED_CAST")
            Result.success(Unit as List<RepetitionDto>)
        }else if (body != null && responseCode in 200..299) {
            Result.success(body)
        }else{
            when (responseCode) {
                408 -> Result.failure(
                    NetworkServiceError.ConnectionError(
                        ConnectionFailure.Timeout(null)
                    )
                )
                // A 401 becomes Unauthorized without the error body being read.
                401 -> Result.failure(
                    AuthenticationError.Unauthorized
                )
                else -> {
                    // An OkHttp response body can be read only once, so its text is kept here and
                    // reused for parsing and for the error objects below.
                    val errorBodyString = response.errorBody()?.string()
                    var json: JsonElement? = null
                    // For a body like {"message":"Bad input"}, this yields "Bad input". A body
                    // that fails to parse as a JSON object is recorded to Crashlytics and leaves
                    // both json and the message null. A missing message field leaves only the
                    // message null.
                    val errorBodyMessage = try {
                        json = JsonParser.parseString(errorBodyString)
                        json?.asJsonObject?.get("message")?.asString
                    } catch (t: Throwable) {
                        Firebase.crashlytics.recordException(t)
                        json = null
                        null
                    }
                    // Any 5xx becomes ServerError with the raw body and the parsed message,
                    // whatever that message says.
                    when (responseCode) {
                        in 500..599 -> Result.failure(
                            NetworkServiceError.ServerError(
                                errorBodyString,
                                errorBodyMessage
                            )
                        )

                        else -> if (errorBodyMessage == null) {
                            // For other codes without a message, for example a 404 with a
                            // plain-text body, the caller gets InvalidResponse with the code, raw
                            // body and json, and no message.
                            Result.failure(
                                NetworkServiceError.InvalidResponse(
                                    responseCode,
                                    errorBodyString,
                                    json,
                                    null
                                )
                            )
                        } else {
                            when {
                                // The prefix check ignores case, so a 403 whose message begins
                                // with the UNAUTHORIZED raw value in any casing is reported as
                                // Unauthorized, the same as a 401.
                                errorBodyMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> Result.failure(
                                    AuthenticationError.Unauthorized
                                )
                                else -> {
                                    // This branch delivers its InvalidResponse directly and
                                    // returns, so the final callback call below does not run a
                                    // second time.
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.InvalidResponse(
                                                responseCode,
                                                errorBodyString,
                                                json,
                                                errorBodyMessage
                                            )
                                        )
                                    )
                                    return
                                }
                            }
                        }
                    }

                }
            }
        }
        callback(result)
    }

}
