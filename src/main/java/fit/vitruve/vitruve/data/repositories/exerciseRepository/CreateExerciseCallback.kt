/*
 * Turns a Retrofit response or transport failure for the create-exercise request into a Result and
 * passes it to the supplied callback. onResponse chooses from the HTTP status: a 2xx with a body
 * succeeds, and 401 and 408 map to fixed errors. Any other status has its error body parsed for a
 * JSON "message" field. That message decides between an authorization failure, specific
 * CreateExerciseError cases and a generic InvalidResponse, while 5xx becomes ServerError whatever
 * the message says. onFailure maps unknown-host and timeout exceptions to connection errors and
 * wraps any other Throwable.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CreateExerciseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit
) : Callback<ExerciseDto> {

    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // The code comes from the raw OkHttp response. The body is read only for successful
        // responses, so a non-2xx reply never yields a body here.
        val errorCode = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        val result = when {
            ExerciseDto::class == Unit::class && errorCode in 200..299 -> Result.success(Unit as ExerciseDto)
            // A 2xx with a null body, such as a 204, fails this test and is neither 401 nor 408,
            // so it falls through to the error-body parsing.
            body != null && errorCode in 200..299 -> Result.success(body)
            errorCode == 401 -> Result.failure(AuthenticationError.Unauthorized)
            errorCode == 408 -> Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))

            else -> {
                // string() consumes the error body, so this one text is reused for every error
                // built below.
                val errorBody = response.errorBody()?.string()
                val (jsonMessageResponse, jsonElement) = try {
                    // A null or non-JSON body, a non-object root, or a message that isn't a string
                    // throws here. The exception is caught and recorded to Crashlytics, leaving
                    // both the message and the element null.
                    val parsed = JsonParser.parseString(errorBody)
                    val msg = parsed?.asJsonObject?.get("message")?.asString
                    msg to parsed
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    null to null
                }

                // Server errors are decided by status alone, before the message is looked at, so a
                // 503 with a known message still becomes ServerError.
                if (errorCode in 500..599) {
                    Result.failure(NetworkServiceError.ServerError(errorBody, jsonMessageResponse))
                } else {
                    jsonMessageResponse?.let {
                        // Upper-casing makes the unauthorized check a case-insensitive prefix
                        // match, so any message starting with that raw value counts. The exact
                        // matches below compare the upper-cased text with the raw values as
                        // written.
                        val code = it.uppercase()
                        when {

                            code.startsWith(
                                ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                            ) -> {
                                Result.failure(
                                    AuthenticationError.Unauthorized
                                )
                            }

                            else -> {
                                // These comparisons are exact. An unmatched message, like a
                                // missing or unparseable one, becomes InvalidResponse carrying the
                                // status, body, parsed JSON and message.
                                when (code) {
                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue ->
                                        Result.failure(CreateExerciseError.MissingMandatoryFields)

                                    ErrorMessage.ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED.rawValue ->
                                        Result.failure(CreateExerciseError.LimitReachedExercise())

                                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue ->
                                        Result.failure(CreateExerciseError.MaxCustomTagsForUser)

                                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue ->
                                        Result.failure(CreateExerciseError.MaxFavoritesCount)

                                    else -> Result.failure(
                                        NetworkServiceError.InvalidResponse(
                                            errorCode,
                                            errorBody,
                                            jsonElement,
                                            jsonMessageResponse
                                        )
                                    )
                                }
                            }
                        }
                    } ?: Result.failure(
                        NetworkServiceError.InvalidResponse(
                            errorCode,
                            errorBody,
                            jsonElement,
                            jsonMessageResponse
                        )
                    )
                }
            }
        }

        callback(result)
    }

    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        // Only these two exception types get a specific ConnectionFailure. Anything else, for
        // example an IOException from a dropped connection, is wrapped as Failure.
        val networkError = when (t) {
            is UnknownHostException -> NetworkServiceError.ConnectionError(
                ConnectionFailure.CannotResolveHost(t)
            )

            is SocketTimeoutException -> NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(t)
            )

            else -> NetworkServiceError.Failure(t)
        }

        callback(Result.failure(networkError))
    }
}
