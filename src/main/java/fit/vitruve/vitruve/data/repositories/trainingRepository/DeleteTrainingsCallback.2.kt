/*
 * Turns the Retrofit outcome of a delete-trainings request into a Result<Unit?> and hands it to
 * the wrapped callback once per outcome. onResponse handles replies from the server. A 2xx status
 * becomes success, 401 and 408 map to fixed errors, and every other status is classified from the
 * "message" field of the error body. onFailure handles requests that got no HTTP reply, with host
 * lookup and socket timeout failures split out.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.DeleteTrainingsError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteTrainingsCallback(private val callback: (Result<Unit?>) -> Unit): Callback<Unit> {
    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        val statusCode = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        when {
            // A Unit response needs no body, any 2xx status counts as success
            Unit::class == Unit::class && statusCode in 200 until 300 ->
                callback(Result.success(Unit))

            body != null && statusCode in 200 until 300 -> callback(Result.success(body))

            else -> {
                // Only non-2xx statuses reach here, and 401 and 408 skip body parsing entirely.
                when (statusCode) {
                    401 -> { callback(Result.failure(AuthenticationError.Unauthorized)) }
                    408 -> { callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))) }
                    else -> {
                        // The error body can be read only once, so the raw text is kept here for
                        // every failure below to carry.
                        val errorBodyRaw = response.errorBody()?.string()
                        var errorBodyJson: JsonElement? = null
                        // Any parsing failure drops both the JSON and the message
                        val errorMessage = try {
                            // A body that parses but is not a JSON object makes asJsonObject
                            // throw, so it ends in the catch with no message.
                            errorBodyJson = JsonParser.parseString(errorBodyRaw)
                            errorBodyJson?.asJsonObject?.get("message")?.asString
                        } catch (error: Throwable) {
                            Firebase.crashlytics.recordException(error)
                            errorBodyJson = null
                            null
                        }
                        // Server errors take priority over message matching. For example, a 503
                        // with {"message":"down"} gives ServerError(raw, "down").
                        if(statusCode in 500..599) { callback(Result.failure(
                            NetworkServiceError.ServerError(errorBodyRaw, errorMessage))) }
                        else if(errorMessage == null) {
                            // A non-5xx status with no readable message keeps the status, the raw
                            // text and whatever JSON parsed.
                            callback(Result.failure(
                                NetworkServiceError.InvalidResponse(statusCode, errorBodyRaw, errorBodyJson, null)
                            ))
                        }
                        else {
                            val optionalError = when {
                                // This is a case-insensitive prefix match, so extra detail after
                                // the unauthorized text still maps to Unauthorized.
                                errorMessage.uppercase()
                                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                        AuthenticationError.Unauthorized
                                // Only the message is upper-cased here; the raw value is compared
                                // unchanged, as a whole-string match.
                                errorMessage.uppercase() == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                        DeleteTrainingsError.MissingMandatoryFields
                                else -> null
                            }

                            if(optionalError != null) {
                                callback(Result.failure(optionalError))
                            }
                            else {
                                // An unrecognized message, for example a 400 with {"message":"bad
                                // date"}, becomes InvalidResponse(400, raw, json, "bad date").
                                callback(Result.failure(NetworkServiceError.InvalidResponse(statusCode, errorBodyRaw, errorBodyJson, errorMessage)))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs when no HTTP response arrived, and each mapped error keeps the original throwable.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) = when (t) {
        is UnknownHostException ->
            callback(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.CannotResolveHost(t))))
        is SocketTimeoutException ->
            callback(Result.failure(NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(t))))
        else -> { callback(Result.failure(NetworkServiceError.Failure(t))) }
    }
}
