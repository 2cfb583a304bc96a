/*
 * Turns a Retrofit create-training response, or a transport failure, into a single Result passed
 * to the wrapped callback. onResponse succeeds only for a 2xx status that has a body. Otherwise it
 * picks an error by status code. For codes other than 408, 401 and 5xx, it parses the error body's
 * JSON "message" field and lets onBackendError map that text to a typed error. onFailure handles
 * requests that got no response and classifies them by exception type.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The default implementation of a Callback to be used by the [DefaultTrainingRepository].
 */
class TrainingCreateCallback(
    private val callback: (result: Result<CreatedTrainingDto>) -> Unit
) : Callback<CreatedTrainingDto> {

    /**
     * Maps the message parsed from a failed, non 5xx response to the matching error.
     */
    private fun onBackendError(
        errorCode: Int,
        rawJson: String?,
        errorMessage: String,
        json: JsonElement?
    ): Throwable {
        // Both sides are uppercased for the prefix test, so any message that starts with the
        // unauthorized text, in any case and with anything after it, maps to Unauthorized.
        val upperMessage = errorMessage.uppercase()
        if (upperMessage.startsWith(
                prefix = ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
            )
        ) {
            return AuthenticationError.Unauthorized
        }
        // The uppercased message must equal a rawValue exactly, with no trimming, so a message
        // with trailing text or whitespace falls through to the else branch.
        return when (upperMessage) {
            ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                CreateTrainingError.MissingMandatoryFields
            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue ->
                CreateTrainingError.NotEnoughPermissions
            ErrorMessage.EXERCISE_NOT_FOUND.rawValue ->
                CreateTrainingError.ExerciseNotFound
            ErrorMessage.PARENT_EXERCISE_DELETED.rawValue ->
                CreateTrainingError.ParentExerciseDeleted
            ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue ->
                CreateTrainingError.ParentExerciseNotFound
            ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue ->
                CreateTrainingError.NoValidSubscriptionDateFound
            ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue ->
                CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired
            else -> {
                when {
                    // This is a substring test: any message containing the invalid-format marker
                    // becomes InvalidFieldFormat, with the uppercased text as details. An
                    // unrecognised message keeps its original case in InvalidResponse, together
                    // with the status code, raw body and parsed JSON.
                    upperMessage.contains(
                        other = ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue
                    ) -> CreateTrainingError.InvalidFieldFormat(
                        details = upperMessage
                    )

                    else -> NetworkServiceError.InvalidResponse(
                        errorCode,
                        rawJson,
                        json,
                        errorMessage
                    )
                }
            }
        }
    }

    @Suppress("detekt.LongMethod", "detekt.TooGenericExceptionCaught")
    override fun onResponse(
        call: Call<CreatedTrainingDto>,
        response: Response<CreatedTrainingDto>
    ) {
        // Exactly one Result is passed to callback per response. The success value is built first
        // and kept only when the raw status is 2xx. A null there, from an unsuccessful status or
        // from a 2xx with no body, falls through to the failure mapping.
        callback(
            response
                .run {
                    if (isSuccessful) {
                        body()?.let { Result.success(it) }
                    } else {
                        null
                    }
                }
                .takeIf { response.raw().code in 200..299 }
                ?: Result.failure(
                    exception = when (response.raw().code) {
                        // 408 and 401 are decided from the status alone, before the error body is
                        // read or parsed. A 408 has no throwable behind it, so the Timeout cause
                        // is null.
                        408 ->
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.Timeout(null)
                            )

                        401 ->
                            AuthenticationError.Unauthorized

                        else -> {
                            // errorBody is null for a successful response, so a 2xx without a body
                            // reaches here with rawJson null, finds no message and ends as
                            // InvalidResponse.
                            val rawJson = response.errorBody()?.string()
                            // A failure while reading the message discards the parsed element as well
                            val (rawJsonElement, errorMessage) =
                                runCatching<Pair<JsonElement?, String?>> {
                                    val element = JsonParser.parseString(rawJson)
                                    // get returns null when there is no "message" key, which
                                    // leaves errorMessage null but keeps the element. A body that
                                    // is not a JSON object, such as an array, makes asJsonObject
                                    // throw and lands in getOrElse.
                                    element to element?.asJsonObject?.get("message")?.asString
                                }.getOrElse { exception ->
                                    Firebase.crashlytics.recordException(exception)
                                    null to null
                                }
                            // Any 5xx becomes ServerError whether or not a message was found.
                            // Other codes need a message to reach onBackendError. For example, a
                            // 400 with a "message" field is mapped there, while a 400 with an
                            // unparsable body becomes InvalidResponse with a null message.
                            if (response.raw().code in 500..599) {
                                NetworkServiceError.ServerError(
                                    rawJson,
                                    errorMessage
                                )
                            } else if (errorMessage == null) {
                                NetworkServiceError.InvalidResponse(
                                    response.raw().code,
                                    rawJson,
                                    rawJsonElement,
                                    null
                                )
                            } else {
                                onBackendError(
                                    response.raw().code, rawJson, errorMessage, rawJsonElement
                                )
                            }
                        }
                    }
                )
        )
    }

    /**
     * Runs when no HTTP response was obtained. Host resolution failures and socket timeouts get
     * their own ConnectionError kinds, each keeping the exception as its cause. Every other
     * throwable is wrapped in Failure.
     */
    override fun onFailure(call: Call<CreatedTrainingDto>, t: Throwable) {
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
