/*
 * Turns the Retrofit reply for an athlete's exercise list into one Result for the caller's
 * callback. onResponse and onFailure map each outcome to a success or a typed error, then pass
 * errors through deliver and refreshOrFail. deliver forwards only successes. refreshOrFail either
 * reports the error or, for an authorization-type error on a first attempt, asks the
 * authentication data source to refresh the token. After a successful refresh, retryAfterRefresh
 * clones the call held in callRef and enqueues it with a new instance marked as retried, so each
 * request gets at most one refresh.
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
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AthleteExercisesForTrainingHistoryCallback(
    private val callback: (Result<List<ExerciseDto>>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<List<ExerciseDto>>>,
    private val repository: DefaultExerciseRepository,
    private val token: String
) : Callback<List<ExerciseDto>>
{
    /**
     * Set only on instances created by retryAfterRefresh; once true, refreshOrFail reports every
     * error straight to the callback instead of refreshing again.
     */
    private var retried = false

    override fun onFailure(call: Call<List<ExerciseDto>>, t: Throwable)
    {
        // Transport failures become ConnectionError or Failure, neither of which passes
        // isRetryable, so refreshOrFail reports each of them without a token refresh.
        when (t)
        {
            is UnknownHostException ->
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.CannotResolveHost(t)
                ).let {
                    deliver(Result.failure(it))
                    refreshOrFail(it) { error ->
                        retryAfterRefresh(error)
                    }
                }

            is SocketTimeoutException ->
                NetworkServiceError.ConnectionError(
                    ConnectionFailure.Timeout(t)
                ).let {
                    deliver(Result.failure(it))
                    refreshOrFail(it) { error ->
                        retryAfterRefresh(error)
                    }
                }

            else ->
                NetworkServiceError.Failure(t).let {
                    deliver(Result.failure(it))
                    refreshOrFail(it) { error ->
                        retryAfterRefresh(error)
                    }
                }
        }
    }

    override fun onResponse(
        call: Call<List<ExerciseDto>>,
        response: Response<List<ExerciseDto>>
    ) {
        // body is kept only for 2xx replies, so a successful reply with a null body falls through
        // to the error handling below.
        val code = response.raw().code
        val body = if (response.isSuccessful) response.body() else null

        // Void endpoints report success with Unit instead of a body.
        if (List::class == Unit::class && code in 200..299) {
            val result = Result.success(Unit as List<ExerciseDto>)
            deliver(result)?.let { err ->
                refreshOrFail(err) { error ->
                    retryAfterRefresh(error)
                }
            }
            return
        }

        if (body != null && code in 200..299) {
            val result = Result.success(body)
            // deliver calls the callback for a success and returns null, so the let block does not
            // run here.
            deliver(result)?.let { err ->
                refreshOrFail(err) { error ->
                    retryAfterRefresh(error)
                }
            }
            return
        }

        // On a first attempt a 401 triggers one token refresh and retry; on the retried instance
        // it is reported as AuthenticationError.Unauthorized.
        if (response.code() == 401)
        {
            val authError = AuthenticationError.Unauthorized
            deliver(Result.failure(authError))
            refreshOrFail(authError) { error ->
                retryAfterRefresh(error)
            }
            return
        }

        // A 408 becomes a timeout with no cause; ConnectionError is not retryable, so it is
        // reported at once.
        if (response.code() == 408)
        {
            val timeoutError = NetworkServiceError.ConnectionError(
                ConnectionFailure.Timeout(null)
            )
            deliver(Result.failure(timeoutError))
            refreshOrFail(timeoutError) { error ->
                retryAfterRefresh(error)
            }
            return
        }

        // For a 2xx reply without a body, errorBody() is null, so raw is null and message ends
        // null, which gives InvalidResponse(code, null, null, null) below.
        val raw = response.errorBody()?.string()
        var json: JsonElement? = null
        var message: String? = null

        try
        {
            // If the body is not a JSON object, or its message is not a string, this throws. The
            // catch records the exception to Crashlytics and clears both values, leaving only the
            // HTTP code to decide the error.
            json = JsonParser.parseString(raw)
            message = json?.asJsonObject?.get("message")?.asString
        }
        catch (throwable: Throwable)
        {
            Firebase.crashlytics.recordException(throwable)
            json = null
            message = null
        }

        // ServerError is rejected by isRetryable, so a 5xx is reported without a refresh even on
        // the first attempt.
        if (code in 500..599)
        {
            val serverError = NetworkServiceError.ServerError(
                raw,
                message
            )
            deliver(Result.failure(serverError))
            refreshOrFail(serverError) { error ->
                retryAfterRefresh(error)
            }
            return
        }

        if (message == null)
        {
            val invalidResponse = NetworkServiceError.InvalidResponse(
                code,
                raw,
                json,
                null
            )
            deliver(Result.failure(invalidResponse))
            refreshOrFail(invalidResponse) { error ->
                retryAfterRefresh(error)
            }
            return
        }

        // Matched case-insensitively by prefix, so the UNAUTHORIZED value followed by extra text
        // still counts as an authorization failure and leads to one refresh.
        if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()))
        {
            val authError = AuthenticationError.Unauthorized
            deliver(Result.failure(authError))
            refreshOrFail(authError) { error ->
                retryAfterRefresh(error)
            }
            return
        }

        // These operation errors are not retryable and go straight to the callback.
        val operationError =
            when (message.uppercase())
            {
                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> FetchExercisesError.NotEnoughPermissions()
                ErrorMessage.USER_MUST_BE_ATHLETE.rawValue -> FetchExercisesError.UserMustBeAthlete()
                ErrorMessage.ERROR_CREATING_EXERCISE.rawValue -> FetchExercisesError.ErrorCreatingExercise()
                else -> null
            }

        if (operationError != null)
        {
            deliver(Result.failure(operationError))
            refreshOrFail(operationError) { error ->
                retryAfterRefresh(error)
            }
            return
        }

        // Any other message is kept in InvalidResponse with the code, raw body and parsed JSON.
        val invalidResponse = NetworkServiceError.InvalidResponse(
            code,
            raw,
            json,
            message
        )
        deliver(Result.failure(invalidResponse))
        refreshOrFail(invalidResponse) { error ->
            retryAfterRefresh(error)
        }
    }

    /**
     * Returns the failure's exception, or null on success. Failures are left for refreshOrFail to
     * report, so the callback is not called twice for one reply.
     */
    private fun deliver(result: Result<List<ExerciseDto>>): Throwable?
    {
        if (result.isSuccess)
        {
            callback(result)
        }

        return result.exceptionOrNull()
    }

    /**
     * A null error means the result was already delivered. Otherwise the error is reported unless
     * it is retryable and this is the first attempt; in that case a refresh is requested and
     * retry(error) handles its result.
     */
    private fun refreshOrFail(error: Throwable?, retry: (Throwable) -> ((Result<*>) -> Unit))
    {
        if (error == null)
        {
            return
        }

        if (!isRetryable(error) || retried)
        {
            callback(Result.failure(error))
            return
        }

        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(
            true,
            retry(error)
        )
    }

    // After a token refresh the request is sent again; a failed refresh reports the original error.
    private fun retryAfterRefresh(error: Throwable): (Result<*>) -> Unit = { refreshResult ->
        if (refreshResult.isSuccess)
        {
            // clone() makes a new, unexecuted copy of the request; storing it in callRef lets the
            // holder reach the call now in flight.
            val retryCall = callRef.element.clone()
            callRef.element = retryCall
            // Each attempt gets a fresh callback with the same callback, callRef, repository and
            // token. A failed retry is reported to the callback without another refresh.
            retryCall.enqueue(AthleteExercisesForTrainingHistoryCallback(callback, callRef, repository, token).apply { retried = true })
        }
        else
        {
            // The refresh failed, so the error that triggered it is reported, not the refresh
            // failure.
            callback(Result.failure(error))
        }
    }

    /**
     * For example, InvalidResponse with httpCode 503 returns true, while ServerError and
     * ConnectionError return false because they are neither Unauthorized nor InvalidResponse.
     */
    private fun isRetryable(error: Throwable): Boolean
    {
        if (error is AuthenticationError.Unauthorized)
        {
            return true
        }

        if (error !is NetworkServiceError.InvalidResponse)
        {
            return false
        }

        return error.httpCode == 401 || error.httpCode in 500..599
    }

}
