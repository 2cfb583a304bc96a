/*
 * Turns the outcome of an exercise-edit request into a `Result<ExerciseDto>` and delivers it to a
 * caller-supplied callback. `onResponse` sorts responses by HTTP status. For error bodies it also
 * uses the JSON "message" field to pick a typed error. `onFailure` maps transport exceptions in
 * the same way. Every outcome passes through `complete`. It sends failures that `shouldRefresh`
 * approves to a token refresh, handing over an `EditNoCustomExerciseTokenRefreshCallback`, and
 * sends all other outcomes straight to `callback`.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateExercisesError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.UpdateNoCustomExerciseDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * `callback` is the only constructor value this class calls itself. `callRef`, `repository`,
 * `token`, `exerciseId` and `updateNoCustomExerciseDto` are only passed into each
 * `EditNoCustomExerciseTokenRefreshCallback`.
 */
class EditNoCustomExerciseResponseCallback(
    private val callback: (Result<ExerciseDto>) -> Unit,
    private val callRef: Ref.ObjectRef<Call<ExerciseDto>?>,
    private val repository: DefaultExerciseRepository,
    private val token: String,
    private val exerciseId: String,
    private val updateNoCustomExerciseDto: UpdateNoCustomExerciseDto
) : Callback<ExerciseDto> {
    override fun onResponse(call: Call<ExerciseDto>, response: Response<ExerciseDto>) {
        // The status code is read from the raw response so that both the success branches and the
        // error `when` can share it.
        val httpCode = response.raw().code
        // A body is taken only from a successful (2xx) response. Error responses leave `exercise`
        // null and fall through to the `when` on `httpCode`.
        val exercise = if (response.isSuccessful) { response.body() } else { null }

        // Only a Unit response type counts as success without a body
        if (ExerciseDto::class == Unit::class && httpCode.let { it in 200..299 }) {
            val result = Result.success(Unit) as Result<ExerciseDto>
            complete(result){ throwable ->
                refreshWith(EditNoCustomExerciseTokenRefreshCallback(callback, callRef, throwable, repository, token, exerciseId, updateNoCustomExerciseDto))
            }
        } else if (exercise != null && httpCode.let{ it in 200..299 }) {
            // A 2xx response with a null body does not match here. It reaches the `else` branch of
            // the `when`, where no message can be read, and ends as an `InvalidResponse` carrying
            // that 2xx code.
            val result = Result.success(exercise)
            complete(result){ throwable ->
                refreshWith(EditNoCustomExerciseTokenRefreshCallback(callback, callRef, throwable, repository, token, exerciseId, updateNoCustomExerciseDto))
            }
        } else when (httpCode) {
            // `Unauthorized` always passes `shouldRefresh`, so a 401 never reaches `callback`
            // directly but triggers a token refresh.
            401 -> {
                val result = Result.failure<ExerciseDto>(AuthenticationError.Unauthorized)
                complete(result){ throwable ->
                    refreshWith(EditNoCustomExerciseTokenRefreshCallback(callback, callRef, throwable, repository, token, exerciseId, updateNoCustomExerciseDto))
                }
            }
            408 -> {
                // A 408 becomes the same `Timeout` type as a socket timeout, but with no cause
                // attached. `ConnectionError` is not refreshed.
                val result = Result.failure<ExerciseDto>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
                complete(result){ throwable ->
                    refreshWith(EditNoCustomExerciseTokenRefreshCallback(callback, callRef, throwable, repository, token, exerciseId, updateNoCustomExerciseDto))
                }
            }
            else -> {
                // The error body is read into a string once and reused below for both parsing and
                // the error payloads.
                val rawBody = response.errorBody()?.string()

                // `parsedRoot` is declared outside the `try` so that the `InvalidResponse`
                // branches can carry the parsed tree.
                var parsedRoot: JsonElement? = null
                val message: String? = try {
                    parsedRoot = JsonParser.parseString(rawBody)
                    // A missing "message" key yields null without throwing. A non-object root,
                    // such as an array, or a message that is not a string throws into the catch.
                    parsedRoot?.asJsonObject?.get("message")?.asString
                } catch (e: Throwable) {
                    Firebase.crashlytics.recordException(e)
                    // The tree is discarded on any parse or extraction failure. In that case
                    // `InvalidResponse` carries only the raw body.
                    parsedRoot = null
                    null
                }

                // `ServerError` is not one of the types `shouldRefresh` accepts, so 5xx responses
                // go straight to `callback` without a refresh.
                if (httpCode in 500..599) {
                    val result = Result.failure<ExerciseDto>(
                        NetworkServiceError.ServerError(
                            rawBody,
                            message
                        )
                    )
                    complete(result){ throwable ->
                        refreshWith(EditNoCustomExerciseTokenRefreshCallback(callback, callRef, throwable, repository, token, exerciseId, updateNoCustomExerciseDto))
                    }
                } else {
                    // Example: a 400 whose body is "{}" gives a null message, which leads to
                    // `InvalidResponse(400, "{}", tree, null)`. Since 400 is neither 401 nor 5xx,
                    // this result goes to `callback`.
                    if (message == null) {
                        val result = Result.failure<ExerciseDto>(
                            NetworkServiceError.InvalidResponse(
                                httpCode,
                                rawBody,
                                parsedRoot,
                                message
                            )
                        )
                        complete(result){ throwable ->
                            refreshWith(EditNoCustomExerciseTokenRefreshCallback(callback, callRef, throwable, repository, token, exerciseId, updateNoCustomExerciseDto))
                        }
                    } else {
                        // The comparison is a case-insensitive prefix match. Any message that
                        // begins with the unauthorized text is treated like a 401 and refreshed.
                        if (message.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                            val result = Result.failure<ExerciseDto>(AuthenticationError.Unauthorized)
                            complete(result){ throwable ->
                                refreshWith(EditNoCustomExerciseTokenRefreshCallback(callback, callRef, throwable, repository, token, exerciseId, updateNoCustomExerciseDto))
                            }
                        } else {
                            // Only the message is uppercased here, not the `rawValue`s. A case
                            // therefore matches only if its `rawValue` is itself written in
                            // uppercase.
                            val apiError: Throwable? = when (message.uppercase()) {
                                ErrorMessage.NO_EXERCISE_DATA.rawValue -> UpdateExercisesError.NoExerciseData()
                                ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue -> UpdateExercisesError.NotEnoughPermissions()
                                ErrorMessage.EXERCISE_NOT_FOUND.rawValue -> UpdateExercisesError.ExerciseNotFound()
                                ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> CreateExerciseError.MaxCustomTagsForUser
                                ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> CreateExerciseError.MaxFavoritesCount
                                else -> null
                            }

                            // An unrecognised message is kept inside `InvalidResponse` so the
                            // caller can still see the server's text.
                            if (apiError == null) {
                                val result = Result.failure<ExerciseDto>(
                                    NetworkServiceError.InvalidResponse(
                                        httpCode,
                                        rawBody,
                                        parsedRoot,
                                        message
                                    )
                                )
                                complete(result){ throwable ->
                                    refreshWith(EditNoCustomExerciseTokenRefreshCallback(callback, callRef, throwable, repository, token, exerciseId, updateNoCustomExerciseDto))
                                }
                            } else {
                                // None of these mapped API errors pass `shouldRefresh`, so they
                                // always reach `callback` unchanged.
                                val result = Result.failure<ExerciseDto>(apiError)
                                complete(result){ throwable ->
                                    refreshWith(EditNoCustomExerciseTokenRefreshCallback(callback, callRef, throwable, repository, token, exerciseId, updateNoCustomExerciseDto))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when no HTTP response arrived, so the error is chosen by exception type rather than
     * by status code.
     */
    override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
        when (t) {
            is UnknownHostException -> {
                // Host-resolution failures keep the original exception as their cause.
                val result = Result.failure<ExerciseDto>(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
                complete(result){ throwable ->
                    refreshWith(EditNoCustomExerciseTokenRefreshCallback(callback, callRef, throwable, repository, token, exerciseId, updateNoCustomExerciseDto))
                }
            }

            is SocketTimeoutException -> {
                val result = Result.failure<ExerciseDto>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
                complete(result){ throwable ->
                    refreshWith(EditNoCustomExerciseTokenRefreshCallback(callback, callRef, throwable, repository, token, exerciseId, updateNoCustomExerciseDto))
                }
            }

            else -> {
                // Any other throwable is wrapped as a generic `Failure`, which is never refreshed.
                val result = Result.failure<ExerciseDto>(NetworkServiceError.Failure(t))
                complete(result){ throwable ->
                    refreshWith(EditNoCustomExerciseTokenRefreshCallback(callback, callRef, throwable, repository, token, exerciseId, updateNoCustomExerciseDto))
                }
            }
        }
    }

    /**
     * For each result, exactly one of `callback` or `fallback` runs: successes always go to
     * `callback`, and failures go to `fallback` only when `shouldRefresh` approves them.
     */
    private fun complete(result: Result<ExerciseDto>, fallback: (Throwable) -> Unit) {
        result.onSuccess                                { callback(result) }
        result.onFailure                            {
            when {
                shouldRefresh(it) -> fallback(it)
                else -> callback(result)
            }
        }
    }

    /**
     * Example: `InvalidResponse` with code 503 returns true, while code 404 returns false. Every
     * other error type, `Unauthorized` aside, returns false.
     */
    private fun shouldRefresh(result: Throwable) = when (result) {
        is AuthenticationError.Unauthorized         -> true

        is NetworkServiceError.InvalidResponse      -> when (result.httpCode) {
            401                                     -> true
            in 500..599                             -> true
            else                                    -> false
        }

        else                                        -> false
    }

    /**
     * Each retry object receives the refresh outcome and is built with the same token, id and
     * payload as this call.
     */
    private fun refreshWith(completion: Function1<Result<String>, Unit>) {
        // The refresh completion takes over reporting to `callback`, so this class does not call
        // `callback` again for a refreshed failure.
        getInjected(FirebaseAuthenticationDataSource::class).refreshToken(true, completion)
    }
}
