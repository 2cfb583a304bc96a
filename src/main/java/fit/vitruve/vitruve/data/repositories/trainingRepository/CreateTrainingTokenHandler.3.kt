/*
 * Resumes training creation once a token refresh has finished. With a new token, the token is
 * registered as the FirebaseToken singleton and a create call is built that carries it as a bearer
 * token. The call is sent only after both a local network check and a backend availability check
 * pass. The HTTP response is then mapped to a success or to an AuthenticationError,
 * NetworkServiceError or CreateTrainingError failure, and transport failures are mapped by
 * exception type. Every path reports through the single callback given to the constructor.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.models.BearerToken
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingDto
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
 * error is the failure that led to the refresh. If the refresh itself fails, that same error is
 * delivered unchanged.
 */
class CreateTrainingTokenHandler(
    private val callback: (Result<CreatedTrainingDto>) -> Unit,
    private val callHolder: Ref.ObjectRef<Call<CreatedTrainingDto>?>,
    private val error: Throwable,
    private val repository: DefaultTrainingRepository,
    private val token: String,
    private val training: NewTrainingDto,
): (Result<String>) -> Unit{

    override fun invoke(result: Result<String>){
        result.onSuccess { newToken ->
            try {
                registerSingleton(FirebaseToken::class, FirebaseTokenSupplier(newToken))
                // The token field is not read here. The request carries the refreshed token,
                // wrapped by BearerToken.
                val call = repository.trainingServiceDataSource.createTraining(
                    token = BearerToken(newToken).toString(),
                    newTrainingDto = training
                )

                // With no network the call is built but never enqueued, and the failure is
                // reported at once, without waiting for any callback.
                if (!NetworkUtils().isNetworkAvailable()) {
                    this.callback(
                        Result.failure(
                            NetworkServiceError.ConnectionError(
                                ConnectionFailure.NetworkUnavailable
                            )
                        )
                    )
                } else {
                    // The availability answer comes through a lambda, so the enqueue and all
                    // response handling happen inside it.
                    getInjected(AvailabilityRepository::class).isAvailable { isAvailable ->
                        if (!isAvailable) {
                            callback(
                                Result.failure(
                                    NetworkServiceError.ConnectionError(
                                        ConnectionFailure.BackendServerUnreachable
                                    )
                                )
                            )
                            // Leaves only the lambda, so an unreachable backend means the call is
                            // never sent.
                            return@isAvailable
                        }

                        call.enqueue(object : Callback<CreatedTrainingDto> {
                            override fun onResponse(
                                call: Call<CreatedTrainingDto>,
                                response: Response<CreatedTrainingDto>
                            ) {
                                // The status code of the underlying raw response decides every
                                // branch below.
                                val httpCode = response.raw().code

                                val result: Result<CreatedTrainingDto>? =
                                    when {
                                        // A success needs a 2xx code, isSuccessful and a non-null
                                        // body. The return leaves onResponse right after
                                        // delivering the body, so a 2xx with a null body falls
                                        // through to the error-body branch.
                                        httpCode in 200.until(300) && response.isSuccessful && response.body() != null ->
                                            return callback(Result.success(response.body()!!))

                                        httpCode == 401 ->
                                            Result.failure(AuthenticationError.Unauthorized)

                                        // A 408 is reported as a timeout with no cause, the same
                                        // failure shape that onFailure uses for a socket timeout.
                                        httpCode == 408 ->
                                            Result.failure(
                                                NetworkServiceError.ConnectionError(
                                                    ConnectionFailure.Timeout(
                                                        null
                                                    )
                                                )
                                            )

                                        else -> {
                                            // The error body text is read once and reused for
                                            // parsing and for every error object built below.
                                            val rawResponse = response.errorBody()?.string()

                                            // Any parsing failure drops both the json and the message
                                            var jsonResponse: JsonElement? = null
                                            // For example, a 400 whose body is {"code":3} parses
                                            // but has no message member. serverMessage is then
                                            // null, and jsonResponse keeps the parsed object.
                                            val serverMessage: String? = try {
                                                jsonResponse = JsonParser.parseString(rawResponse)
                                                jsonResponse?.asJsonObject?.get("message")?.asString
                                            } catch (exception: Throwable) {
                                                // Parse failures are recorded but not reported to
                                                // the caller, and the response is still classified
                                                // by its code.
                                                Firebase.crashlytics.recordException(exception)
                                                jsonResponse = null
                                                null
                                            }

                                            when {
                                                // The 5xx check comes before any message check, so a
                                                // 503 becomes ServerError even when its body names a
                                                // known error.
                                                httpCode in 500.until(600) ->
                                                    Result.failure(
                                                        NetworkServiceError.ServerError(
                                                            rawMessage = rawResponse,
                                                            serverMessage = serverMessage
                                                        )
                                                    )

                                                // Without a message, a code outside 5xx, such as 400
                                                // or 404, becomes InvalidResponse carrying the code,
                                                // the raw text and any parsed json.
                                                serverMessage == null ->
                                                    Result.failure(
                                                        NetworkServiceError.InvalidResponse(
                                                            httpCode = httpCode,
                                                            rawResponse = rawResponse,
                                                            json = jsonResponse,
                                                        )
                                                    )

                                                // The prefix test upper-cases both sides, so any
                                                // message starting with the unauthorized text maps
                                                // to Unauthorized whatever the HTTP code was.
                                                serverMessage.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase()) ->
                                                    Result.failure(AuthenticationError.Unauthorized)

                                                else -> {
                                                    // The upper-cased message is compared for equality
                                                    // with each rawValue as it is stored. Only the
                                                    // invalid field format case uses a substring test,
                                                    // and it keeps the upper-cased message inside the
                                                    // error.
                                                    val error: Throwable? =
                                                        when (serverMessage.uppercase()) {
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

                                                            else ->
                                                                if (serverMessage.uppercase().contains(
                                                                        ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue
                                                                    )
                                                                )
                                                                    // Matches whenever the format marker appears
                                                                    // anywhere in the message, after none of the exact
                                                                    // matches above applied.
                                                                    CreateTrainingError.InvalidFieldFormat(
                                                                        serverMessage.uppercase()
                                                                    )
                                                                else
                                                                    null
                                                        }

                                                    // A message that none of the cases recognise is not
                                                    // lost. It is kept as serviceError on an
                                                    // InvalidResponse, together with the code, the raw
                                                    // text and the json.
                                                    if (error != null)
                                                        Result.failure(error)
                                                    else
                                                        Result.failure(
                                                            NetworkServiceError.InvalidResponse(
                                                                httpCode = httpCode,
                                                                rawResponse = rawResponse,
                                                                json = jsonResponse,
                                                                serviceError = serverMessage,
                                                            )
                                                        )
                                                }
                                            }
                                        }
                                    }

                                // Every branch that does not return builds a non-null result, so
                                // the non-null assertion holds. The mapped result goes to the
                                // outer handler's callback.
                                this@CreateTrainingTokenHandler.callback.invoke(result!!)
                            }

                            // An unresolvable host and a socket timeout each get their own
                            // ConnectionFailure that keeps the exception. Any other throwable is
                            // wrapped in Failure.
                            override fun onFailure(call: Call<CreatedTrainingDto>, t: Throwable) {
                                val error =
                                    when (t) {
                                        is UnknownHostException ->
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.CannotResolveHost(t)
                                            )

                                        is SocketTimeoutException ->
                                            NetworkServiceError.ConnectionError(
                                                ConnectionFailure.Timeout(
                                                    t
                                                )
                                            )

                                        else ->
                                            NetworkServiceError.Failure(
                                                t
                                            )
                                    }

                                this@CreateTrainingTokenHandler.callback.invoke(Result.failure(error))
                            }
                        })
                    }
                }
                // Reached on the no-network path as well, so the holder gets the new call even
                // when it is never sent.
                callHolder.element = call
            }catch (e: Throwable){
                // Any exception thrown while building or starting the request is reported as
                // Failure and recorded to Crashlytics. If it is thrown before the holder
                // assignment, callHolder keeps its previous value.
                callback(Result.failure(NetworkServiceError.Failure(e)))
                Firebase.crashlytics.recordException(e)
            }
        }.onFailure {
            // A failed refresh reports the error that triggered it, not the refresh failure
            // itself.
            Log.e("retrofit", "Could not refresh token")
            callback(Result.failure(error))
        }
    }
}
