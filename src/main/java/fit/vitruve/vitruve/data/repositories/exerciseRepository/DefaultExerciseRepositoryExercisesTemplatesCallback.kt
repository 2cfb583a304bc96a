/*
 * Turns a Retrofit callback for a list of exercise templates into one Result-returning lambda. It
 * maps HTTP status codes, JSON error bodies and transport exceptions onto the app's error types.
 * Every outcome, success or failure, goes through deliver, which passes most results straight to
 * the callback. Unauthorized errors, and InvalidResponse errors with a 401 or 5xx code, instead
 * start a forced Firebase token refresh. The refresh result goes to an
 * ExercisesTemplatesTokenHandler built from the same callback, call reference, repository, token
 * and error.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.FetchExercisesError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DefaultExerciseRepositoryExercisesTemplatesCallback(
    private val callback: (Result<List<ExerciseTemplateDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseTemplateDto>>>,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : Callback<List<ExerciseTemplateDto>> {
    override fun onResponse(
        call: Call<List<ExerciseTemplateDto>>,
        response: Response<List<ExerciseTemplateDto>>
    ) {
        // The status code comes from the raw OkHttp response, so it is available whether or not
        // Retrofit parsed a body.
        val code = response.raw().code
        // The body is read only for 2xx responses. A 2xx with a null body falls through to the
        // error parsing below and, with no message, ends as InvalidResponse(code, null, null,
        // null).
        val body = if (response.isSuccessful) response.body() else null

        if (List::class == Unit::class && code in 200..299) {
            @Suppress("UNCHECKED_CAST")
            val void = Unit as List<ExerciseTemplateDto>
            deliver(Result.success(void)) { err ->
                ExercisesTemplatesTokenHandler(callback, callRef, err, repository, token)
            }
            return
        }
        // Example: a 200 response with a list of templates goes straight to the callback through
        // deliver.
        if (body != null && code in 200..299) {
            deliver(Result.success(body)) { err ->
                ExercisesTemplatesTokenHandler(callback, callRef, err, repository, token)
            }
            return
        }

        // A 401 is mapped before the error body is read, and deliver treats Unauthorized as
        // needing a token refresh.
        if (code == 401) {
            deliver(Result.failure(AuthenticationError.Unauthorized)) { err ->
                ExercisesTemplatesTokenHandler(callback, callRef, err, repository, token)
            }
            return
        }
        // A 408 becomes a Timeout with no cause. It is not refreshed, so the caller gets it
        // directly.
        if (code == 408) {
            val e = NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(null)
            )
            deliver(Result.failure(e)) { err ->
                ExercisesTemplatesTokenHandler(callback, callRef, err, repository, token)
            }
            return
        }

        // The error body is turned into a string once here and reused for every later error type.
        val errBody = response.errorBody()?.string()
        var elem: JsonElement?
        var msg: String?
        try {
            // A null or non-JSON body, or JSON that is not an object, throws and lands in the
            // catch. A JSON object without a "message" field leaves msg null without throwing.
            elem = JsonParser.parseString(errBody)
            msg = elem?.asJsonObject?.get("message")?.asString
        } catch (e: Throwable) {
            // The parse failure is recorded, and both values are reset so later branches treat the
            // response as having no message.
            Firebase.crashlytics.recordException(e)
            elem = null
            msg = null
        }

        // A 5xx becomes ServerError with the raw body and the message, which may be null. deliver
        // does not refresh ServerError.
        if (code in 500..599) {
            val serverError = NetworkServiceError.ServerError(errBody, msg)
            deliver(Result.failure(serverError)) { err ->
                ExercisesTemplatesTokenHandler(callback, callRef, err, repository, token)
            }
            return
        }

        // Example: a 404 with an empty body reaches here and becomes InvalidResponse(404, body,
        // null, null).
        if (msg == null) {
            val invalid = NetworkServiceError.InvalidResponse(code, errBody, elem, null)
            deliver(Result.failure(invalid)) { err ->
                ExercisesTemplatesTokenHandler(callback, callRef, err, repository, token)
            }
            return
        }
        val upperedMsg = msg.uppercase()
        when {
            // This is a case-insensitive prefix match. Any message that begins with the
            // unauthorized text, in any letter case, maps to Unauthorized and triggers a refresh.
            upperedMsg.startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) -> {
                deliver(Result.failure(AuthenticationError.Unauthorized)) { err ->
                    ExercisesTemplatesTokenHandler(callback, callRef, err, repository, token)
                }
                return
            }

            else -> {
                // This is an exact match of the uppercased message against the raw values as they
                // stand. A message with extra text matches none of them.
                val onlyErr: FetchExercisesError? = when (msg.uppercase()) {
                    ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                    ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                    ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                    else -> null
                }
                // if our error is any of the values on our list
                if (onlyErr != null) {
                    deliver(Result.failure(onlyErr)) { err ->
                        ExercisesTemplatesTokenHandler(callback, callRef, err, repository, token)
                    }
                    return
                }
                // Any other message keeps the code, body, parsed JSON and message so the caller
                // can inspect them.
                deliver(
                    Result.failure(
                        NetworkServiceError.InvalidResponse(code, errBody, elem, msg)
                    )
                ) { err ->
                    ExercisesTemplatesTokenHandler(callback, callRef, err, repository, token)
                }
            }
        }

    }

    /**
     * Transport failures are sorted into host resolution, timeout and all other failures. None of
     * these types triggers a refresh in deliver.
     */
    override fun onFailure(call: Call<List<ExerciseTemplateDto>>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                deliver(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.CannotResolveHost(t)
                        )
                    )
                ) { err ->
                    ExercisesTemplatesTokenHandler(callback, callRef, err, repository, token)
                }
            }

            is SocketTimeoutException -> {
                deliver(
                    Result.failure(
                        NetworkServiceError.ConnectionError(
                            ConnectionFailure.Timeout(t)
                        )
                    )
                ) { err ->
                    ExercisesTemplatesTokenHandler(callback, callRef, err, repository, token)
                }
            }

            else -> {
                deliver(Result.failure(NetworkServiceError.Failure(t))) { err ->
                    ExercisesTemplatesTokenHandler(callback, callRef, err, repository, token)
                }
            }
        }
    }

    /**
     * Interception point: wraps every terminal result and decides if we need to refresh the token.
     *
     * @param first the result from the current call (success or a mapped error)
     * @param retry a factory that takes (error) and returns the callback handed to the token refresh
     */
    private fun deliver(
        first: Result<List<ExerciseTemplateDto>>,
        retry: (Throwable) -> (Result<String>) -> Unit
    ) {
        // Successes skip all error handling and reach the callback unchanged.
        if (first.isSuccess) {
            callback(first)
            return
        }
        // exceptionOrNull is non-null for every failure Result, so this return only satisfies the
        // type.
        val error = first.exceptionOrNull() ?: return

        // Only these error kinds ask for a token refresh. Every other error is passed through as a
        // plain failure.
        val needsRefresh = when (error) {
            is AuthenticationError.Unauthorized -> true
            is NetworkServiceError.InvalidResponse -> (error.httpCode == 401) || (error.httpCode in 500..599)
            else -> false
        }
        if (!needsRefresh) {
            callback(Result.failure(error))
            return
        }

        // Ask FirebaseAuth for a fresh token and hand the error to the retry callback
        val firebaseAuth = getInjected(FirebaseAuthenticationDataSource::class)
        // The true argument forces the refresh. The callback is not called here; the outcome is
        // left to the handler built by retry from this error.
        firebaseAuth.refreshToken(true, retry(error))
        return
    }
}
