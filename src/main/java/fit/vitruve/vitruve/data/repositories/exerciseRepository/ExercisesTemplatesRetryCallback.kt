/*
 * Turns a finished exercise-templates request into one Result for the callback it was built with.
 * onResponse reports success only for a 2xx status that has a non-null body. Otherwise it builds a
 * single error, choosing first by status (401, 408, 5xx) and then by the "message" field of the
 * JSON error body. onFailure handles requests that got no HTTP response and maps transport
 * exceptions to connection errors. On every path the callback is called once.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExercisesTemplatesRetryCallback(
    val callback: (Result<List<ExerciseTemplateDto>>) -> Unit
) : Callback<List<ExerciseTemplateDto>> {
    override fun onResponse(
        call: Call<List<ExerciseTemplateDto>>,
        response: Response<List<ExerciseTemplateDto>>
    ) {
        val code = response.raw().code

        // Retrofit gives a body only for successful responses. A 2xx without a body falls through
        // to the error path: with 200 and no body, there is no message and the code is not 5xx, so
        // it ends as InvalidResponse(200, …).
        val data = if (response.isSuccessful) response.body() else null

        if (List::class == Unit::class && code in 200..299) {
            callback(Result.success(Unit as List<ExerciseTemplateDto>))
            return
        }

        data?.let {
            if (code in 200..299) {
                callback(Result.success(it))
                return
            }
        }

        val err: Throwable

        // A 401 or a 408 is classified from the status alone, without reading the error body.
        if (code == 401) {
            err = AuthenticationError.Unauthorized
        } else if (code == 408) {
            err = NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))
        } else {
            val errBodyJson: String? = response.errorBody()?.string()
            var errBody: JsonElement?
            var errorMessage: String?
            try {
                // If the body is not JSON, or not a JSON object, the exception is caught and
                // recorded in Crashlytics. Both values are left null, so the status checks below
                // still run.
                errBody = JsonParser.parseString(errBodyJson)
                errorMessage = errBody?.asJsonObject?.get("message")?.asString
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)

                errBody = null
                errorMessage = null
            }

            // Server errors are checked before the message, so a 503 whose message matches a known
            // one still becomes a ServerError.
            if (code in 500..599) {
                err = NetworkServiceError.ServerError(errBodyJson, errorMessage)
            } else if (errorMessage == null) {
                // With no message, any other status, for example 404, becomes InvalidResponse with
                // the raw body and the parsed element.
                err = NetworkServiceError.InvalidResponse(code, errBodyJson, errBody, null)
            } else if (errorMessage.uppercase(Locale.ROOT)
                    .startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase(Locale.ROOT))
            ) {
                // Reached when the message starts with UNAUTHORIZED's raw value in any letter
                // case. So a 403 with such a message gives the same error as a 401.
                err = AuthenticationError.Unauthorized
            } else {
                // Only the message is upper-cased here; each raw value is compared exactly as it
                // stands. An unmatched message is kept in InvalidResponse together with the status
                // and both forms of the body.
                err = when (errorMessage.uppercase(Locale.ROOT)) {
                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                    else -> NetworkServiceError.InvalidResponse(code, errBodyJson, errBody, errorMessage)
                }
            }
        }

        callback(Result.failure(err))
    }

    /**
     * Called when no HTTP response arrived. An unresolved host and a socket timeout become
     * connection failures that carry the exception; any other throwable is wrapped in Failure.
     */
    override fun onFailure(call: Call<List<ExerciseTemplateDto>>, t: Throwable) {
        return if (t is UnknownHostException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))
                )
            )
        } else if (t is SocketTimeoutException) {
            callback(
                Result.failure(
                    NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))
                )
            )
        } else callback(
            Result.failure(NetworkServiceError.Failure(t))
        )
    }
}
