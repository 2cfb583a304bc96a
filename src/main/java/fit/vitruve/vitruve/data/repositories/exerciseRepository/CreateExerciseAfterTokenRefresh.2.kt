/*
 * Resumes creating an exercise from a template once a token refresh has finished, acting as the
 * callback that receives the refresh result. With a fresh token it stores the token as a
 * FirebaseToken singleton and builds the Retrofit call. It then checks local connectivity and
 * backend availability, and only after both pass does it enqueue the request. The reply or
 * transport failure becomes a Result of ExerciseDto, with HTTP codes and the error body's
 * "message" field mapped to NetworkServiceError, AuthenticationError or CreateExerciseError
 * values. The built call is published through the shared callRef, and a failed refresh reports the
 * error supplied at construction instead.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateExerciseError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.exercise.ExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.data.repositories.availabilityRepository.AvailabilityRepository
import fit.vitruve.vitruve.data.utils.NetworkUtils
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Takes a token result and reports every outcome through callback. callRef is a holder shared with
 * the caller that receives the new call, error is the failure reported when the refresh failed,
 * repository supplies the exercise data source, and userId with dto make up the request.
 */
class CreateExerciseAfterTokenRefresh(
        private val callback: (Result<ExerciseDto>) -> Unit,
        private val callRef: Ref.ObjectRef<Call<ExerciseDto>>,
        private val error: Throwable,
        private val repository: DefaultExerciseRepository,
        private val token: String,
        private val userId: String,
        private val dto: NewExerciseFromTemplateDto
) : (Result<String>) -> Unit {

    /**
     * Only one of the two top-level branches runs, since a Result is either a success or a
     * failure.
     */
    override fun invoke(tokenResult: Result<String>) {
        if (tokenResult.isSuccess) {
            try {
                // Stores the refreshed token in the dependency container before any request is
                // built; the factory reads it from tokenResult, whose getOrThrow cannot throw on
                // this success path.
                registerSingleton(FirebaseToken::class) { FirebaseToken(tokenResult.getOrThrow()) }

                // Builds but does not start the request, passing the token through BearerToken's
                // string form; nothing is sent until enqueue is reached below.
                val call = repository.exerciseServiceDataSource.createExerciseFromTemplate(
                        BearerToken(tokenResult.getOrThrow()).toString(),
                        userId,
                        dto
                )

                // Local connectivity is checked first; without it a NetworkUnavailable failure is
                // reported at once, the backend is not asked and the call is never enqueued.
                if (!NetworkUtils().isNetworkAvailable()) {
                    callback(Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.NetworkUnavailable)))
                } else {
                    (getInjected(AvailabilityRepository::class) as AvailabilityRepository)
                            .isAvailable { isAvailable ->
                                if (!isAvailable) {
                                    // isAvailable answers through a callback, so the enqueue below
                                    // happens only after the backend reports itself reachable;
                                    // otherwise BackendServerUnreachable is reported and the call
                                    // stays unused.
                                    callback(
                                        Result.failure(
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.BackendServerUnreachable
                                            )
                                        )
                                    )
                                } else
                                    call.enqueue(object : Callback<ExerciseDto> {
                                        override fun onResponse(
                                                call: Call<ExerciseDto>,
                                                response: Response<ExerciseDto>
                                        ) {
                                            // The status comes from the raw OkHttp response, and
                                            // the body is read only for a successful response, so
                                            // any error reply leaves body null and takes the error
                                            // branch.
                                            val responseCode = response.raw().code
                                            val body = if (response.isSuccessful) response.body() else null

                                            if (ExerciseDto::class == Unit::class && responseCode in (200..299)) {
                                                callback(Result.success(Unit as ExerciseDto))
                                            } else if (body == null || responseCode !in (200..299)) {
                                                // Any non-2xx code, or a 2xx reply with no body,
                                                // lands here; 408 and 401 are mapped from the status
                                                // alone without reading the error body.
                                                when (responseCode) {
                                                    408 -> callback(
                                                            Result.failure(
                                                                    NetworkServiceError.ConnectionError(
                                                                            ConnectionFailure.Timeout(null)
                                                                    )
                                                            )
                                                    )
                                                    401 -> callback(Result.failure(AuthenticationError.Unauthorized))
                                                    else -> {

                                                        // The error body is read once into this string,
                                                        // which is reused in the error values below, as an
                                                        // OkHttp body can be consumed only once.
                                                        val errorJsonString = response.errorBody()?.string()
                                                        var errorJson: JsonElement?
                                                        var errorMessage: String?

                                                        try {
                                                            // Parsing and lookup share one try: a body that
                                                            // isn't JSON or whose root isn't an object throws,
                                                            // the exception is recorded, and both values are
                                                            // reset to null. A missing "message" key just gives
                                                            // a null message without throwing.
                                                            errorJson = JsonParser.parseString(errorJsonString)
                                                            errorMessage = errorJson
                                                                    ?.asJsonObject
                                                                    ?.get("message")
                                                                    ?.asString
                                                        } catch (ex: Throwable) {
                                                            Firebase.crashlytics.recordException(ex)
                                                            errorJson = null
                                                            errorMessage = null
                                                        }


                                                        // Any 5xx becomes ServerError whether or not a
                                                        // message was found; for example, a 503 with an HTML
                                                        // page gives ServerError(page text, null) after the
                                                        // parse failure is recorded.
                                                        when (responseCode) {
                                                            in 500..599 -> {
                                                                callback(
                                                                        Result.failure(
                                                                                NetworkServiceError.ServerError(
                                                                                        errorJsonString,
                                                                                        errorMessage
                                                                                )
                                                                        )
                                                                )
                                                            }
                                                            else -> {
                                                                // For other codes such as 400 or 404, a body without
                                                                // a usable message yields InvalidResponse carrying
                                                                // the code, the raw text and any parsed JSON, with a
                                                                // null message.
                                                                if (errorMessage == null) {
                                                                    callback(
                                                                            Result.failure(
                                                                                    NetworkServiceError.InvalidResponse(
                                                                                            response.raw().code,
                                                                                            errorJsonString,
                                                                                            errorJson,
                                                                                            null
                                                                                    )
                                                                            )
                                                                    )
                                                                    return
                                                                }

                                                                // The unauthorized check ignores case on both sides
                                                                // and only needs the message to start with the raw
                                                                // value, so a reply whose status was not 401 still
                                                                // maps to Unauthorized when its message begins that
                                                                // way.
                                                                if (errorMessage!!.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())) {
                                                                    callback(Result.failure(AuthenticationError.Unauthorized))
                                                                    return
                                                                }

                                                                // The uppercased whole message is compared with each
                                                                // raw value as it stands, so a match needs the raw
                                                                // value itself to be uppercase and the message to
                                                                // equal it exactly. This mapping has no case for
                                                                // ERROR_MAXIMUM_NUMBER_OF_CUSTOM_EXERCISES_REACHED,
                                                                // so that message is handled like any unknown one.
                                                                val maybeError = when (errorMessage.uppercase()) {
                                                                    ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue -> {
                                                                        CreateExerciseError.MissingMandatoryFields
                                                                    }
                                                                    ErrorMessage.MAX_CUSTOM_TAGS_FOR_USER.rawValue -> {
                                                                        CreateExerciseError.MaxCustomTagsForUser
                                                                    }
                                                                    ErrorMessage.MAX_FAVOURITES_REACHED.rawValue -> {
                                                                        CreateExerciseError.MaxFavoritesCount
                                                                    }
                                                                    else -> null
                                                                }

                                                                // A recognised message is reported as its
                                                                // CreateExerciseError; an unrecognised one becomes
                                                                // InvalidResponse that keeps the message text,
                                                                // unlike the null-message case above.
                                                                when (maybeError) {
                                                                    null -> {

                                                                        callback(
                                                                                Result.failure(
                                                                                        NetworkServiceError.InvalidResponse(
                                                                                                response.raw().code,
                                                                                                errorJsonString,
                                                                                                errorJson,
                                                                                                errorMessage
                                                                                        )
                                                                                )
                                                                        )
                                                                        return
                                                                    }
                                                                    else -> {
                                                                        callback(Result.failure(maybeError))
                                                                        return
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Only a 2xx response with a non-null body reaches
                                                // this success path.
                                                callback(Result.success(body))
                                            }
                                        }

                                        // Transport failures with no HTTP response are split by
                                        // exception type. An unresolved host and a socket timeout
                                        // become ConnectionError variants carrying the exception,
                                        // and anything else is wrapped in Failure. A timeout here
                                        // keeps its cause, whereas the 408 path above passes null.
                                        override fun onFailure(call: Call<ExerciseDto>, t: Throwable) {
                                            when (t) {
                                                is UnknownHostException -> {
                                                    callback(
                                                            Result.failure(
                                                                    NetworkServiceError.ConnectionError(
                                                                            ConnectionFailure.CannotResolveHost(t)
                                                                    )
                                                            )
                                                    )
                                                }
                                                is SocketTimeoutException -> {
                                                    callback(
                                                            Result.failure(
                                                                    NetworkServiceError.ConnectionError(
                                                                            ConnectionFailure.Timeout(t)
                                                                    )
                                                            )
                                                    )
                                                }
                                                else -> {
                                                    callback(Result.failure(NetworkServiceError.Failure(t)))
                                                }
                                            }
                                        }
                                    })
                            }
                }
                // The call is stored in the shared holder right after the checks are started, so
                // the holder gets it even on paths that never enqueue it, such as no network or an
                // unreachable backend.
                callRef.element = call
            } catch (ex: Throwable) {
                // Any exception thrown while registering the token, building the call or starting
                // the checks is reported as Failure and then recorded in Crashlytics.
                callback(Result.failure(NetworkServiceError.Failure(ex)))
                Firebase.crashlytics.recordException(ex)
            }
        }

        if (tokenResult.exceptionOrNull() != null) {
            // On a failed refresh no request is built; the failure is logged and callback receives
            // the error given at construction rather than the refresh exception.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
