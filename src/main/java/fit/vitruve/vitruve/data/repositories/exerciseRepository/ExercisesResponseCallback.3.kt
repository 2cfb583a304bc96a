/*
 * Turns a Retrofit response or transport failure for an exercise list into one Result passed to
 * the callback. onResponse checks status codes in a fixed order. Only when none of those early
 * rules applies does it read the error body, parse it as JSON and take its "message" field, which
 * then chooses between server, authentication, exercise-specific and invalid-response errors.
 * Every path calls the callback once and returns.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExercisesResponseCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit
) : Callback<List<ExerciseDto>> {
    override fun onResponse(call: Call<List<ExerciseDto>>, response: Response<List<ExerciseDto>>) {
        val http = response.raw()
        val code = http.code
        val body = response.body()

        // A 2xx reply with a null body does not count as success; it falls through to the
        // error-body parsing below.
        if (body != null && (code in 200..299)) {
            callback(Result.success(body))
            return
        }

        if (code == 401) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        if (code == 408) {
            // This Timeout carries no exception cause, unlike the one built in onFailure.
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null))))
            return
        }

        // error or empty response: extract error body + server message if present
        val errorBody = response.errorBody()?.string()
        var errorJson: JsonElement? = null
        var serverMessage: String? = null

        // Any throw while parsing, such as text that is not JSON or a root that is not an object,
        // is recorded, and both errorJson and serverMessage are left null.
        try {
            errorJson = JsonParser.parseString(errorBody)
            serverMessage = errorJson?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
            Firebase.crashlytics.recordException(e)
            errorJson = null
            serverMessage = null
        }

        // Server errors are reported before the message is examined, so a 5xx never maps to
        // Unauthorized.
        if (code in 500..599) {
            callback(Result.failure(NetworkServiceError.ServerError(errorBody, serverMessage)))
            return
        }

        if (serverMessage == null) {
            callback(Result.failure(NetworkServiceError.InvalidResponse(code, errorBody, errorJson, null)))
            return
        }

        val msg = serverMessage.uppercase()

        if (msg.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
            callback(Result.failure(AuthenticationError.Unauthorized))
            return
        }

        // msg is already uppercased, so each raw value matches only if it equals that uppercased
        // text exactly. Example: a 404 whose message is "Not found" becomes "NOT FOUND", matches
        // nothing and reaches the InvalidResponse below.
        val known: FetchExercisesError? = when (msg) {
            ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
            ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
            ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
            else -> null
        }

        if (known != null) {
            callback(Result.failure(known))
            return
        }

        callback(Result.failure(
            NetworkServiceError.InvalidResponse(code, errorBody, errorJson, serverMessage)
        ))
    }

    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable) {
        if (t is UnknownHostException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t))))
        } else if (t is SocketTimeoutException) {
            callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t))))
        } else {
            callback(Result.failure(NetworkServiceError.Failure(t)))
        }
    }
}
