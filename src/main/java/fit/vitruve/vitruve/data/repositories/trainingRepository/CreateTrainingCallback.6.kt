/*
 * Turns the outcome of a Retrofit call that returns a CreatedTrainingDto into a Result handed to a
 * caller-supplied function. onFailure sorts transport exceptions, and onResponse sorts HTTP
 * outcomes: a 2xx with a body, 401, 408, 5xx, or an error body whose "message" field maps to an
 * authentication or CreateTrainingError case. Every branch then runs the same gate on its Result.
 * Successes and ordinary failures go to the callback at once. The rest go to an injected
 * FirebaseAuthenticationDataSource for a forced refresh, whose completion is a RefreshAndRetry
 * object built from the callback, the shared callRef holder, the error, the repository, the token
 * and the training.
 */
package fit.vitruve.vitruve.data.repositories.trainingRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.CreateTrainingError
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.training.newTraining.CreatedTrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Unauthorized errors and 401/5xx invalid responses force a token refresh instead of failing directly.
class CreateTrainingCallback(
    private val callback: (Result<Any?>) -> Unit, 
    private val callRef: Ref.ObjectRef<Call<CreatedTrainingDto>>, 
    private val repository: DefaultTrainingRepository, 
    private val token: String, 
    private val training: NewTrainingDto
) : Callback<CreatedTrainingDto> {

    /**
     * Only the exception type matters here; the Call argument is never read. Each branch builds a
     * failure Result, so the ?: return never fires, and the outcome depends only on the gate's
     * type and httpCode checks.
     */
    override fun onFailure(call: Call<CreatedTrainingDto>, t: Throwable) {
        val result: Result<Any?>
        val it: Throwable
        val trainingRepository: FirebaseAuthenticationDataSource
        val function1: (Result<Any?>) -> Unit
        // Checked before SocketTimeoutException and the general case, so a host that cannot be
        // resolved keeps its own CannotResolveHost cause, with the original exception wrapped
        // inside.
        if (t is UnknownHostException) {
            result = Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            if (result.isSuccess) {
                callback.invoke(result)
            }
            // exceptionOrNull is null only for a success, which the callback has already received.
            // Returning then is what keeps a successful Result from also reaching the refresh step
            // below.
            it = result.exceptionOrNull() ?: return
            // The gate passes to the refresh only an Unauthorized error, or an InvalidResponse
            // whose httpCode is 401 or within 500–599. Any other throwable is sent to the callback
            // wrapped in a fresh failure, and the method returns.
            if (it !is AuthenticationError.Unauthorized) {
                if (it !is NetworkServiceError.InvalidResponse) {
                    return callback.invoke(Result.failure(it))
                }
                // Example: an InvalidResponse with httpCode 404 fails both checks and goes to the
                // callback, while 401 or 503 falls through to the refresh.
                if ((it as NetworkServiceError.InvalidResponse).httpCode != 401) {
                    val httpCode = it.httpCode
                    if (!(500 <= httpCode && httpCode < 600)) {
                        return callback.invoke(Result.failure(it))
                    }
                }
            }
            // The data source is fetched from the injector only on the path that refreshes, so
            // plain failures never touch it.
            trainingRepository = getInjected(FirebaseAuthenticationDataSource::class) as FirebaseAuthenticationDataSource
            // The retry object takes the same callRef holder, not a fixed Call, so whatever the
            // holder points to when the refresh finishes is what that object sees.
            function1 = RefreshAndRetry10(callback, this.callRef, it, this.repository, this.token, this.training)
        } else if (t is SocketTimeoutException) {
            result = Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            if (result.isSuccess) {
                callback.invoke(result)
            }
            it = result.exceptionOrNull() ?: return
            if (it !is AuthenticationError.Unauthorized) {
                if (it !is NetworkServiceError.InvalidResponse) {
                    return callback.invoke(Result.failure(it))
                }
                if ((it as NetworkServiceError.InvalidResponse).httpCode != 401) {
                    val httpCode = it.httpCode
                    if (!(500 <= httpCode && httpCode < 600)) {
                        return callback.invoke(Result.failure(it))
                    }
                }
            }
            trainingRepository = getInjected(FirebaseAuthenticationDataSource::class) as FirebaseAuthenticationDataSource
            function1 = RefreshAndRetry11(callback, this.callRef, it, this.repository, this.token, this.training)
        } else {
            result = Result.failure(NetworkServiceError.Failure(t))
            if (result.isSuccess) {
                callback.invoke(result)
            }
            it = result.exceptionOrNull() ?: return
            if (it !is AuthenticationError.Unauthorized) {
                if (it !is NetworkServiceError.InvalidResponse) {
                    return callback.invoke(Result.failure(it))
                }
                if ((it as NetworkServiceError.InvalidResponse).httpCode != 401) {
                    val httpCode = it.httpCode
                    if (!(500 <= httpCode && httpCode < 600)) {
                        return callback.invoke(Result.failure(it))
                    }
                }
            }
            trainingRepository = getInjected(FirebaseAuthenticationDataSource::class) as FirebaseAuthenticationDataSource
            function1 = RefreshAndRetry12(callback, this.callRef, it, this.repository, this.token, this.training)
        }
        // Reached only by branches that passed the gate. Passing true asks for a forced refresh,
        // and function1 is the completion that receives its Result.
        trainingRepository.refreshToken(true, function1)
    }

    /**
     * Branch order matters: success with a body first, then 401, then 408, then the error body for
     * every other code. A 2xx response with a null body is none of the first three, so it falls
     * into the error-body branch.
     */
    override fun onResponse(call: Call<CreatedTrainingDto>, response: Response<CreatedTrainingDto>) {
        // The status code is read from the raw OkHttp response, so every branch below compares
        // against the code the server actually sent.
        val code = response.raw().code
        // The body is read only for a successful response, so on an error status the 2xx-with-body
        // branch cannot match.
        val body = if (response.isSuccessful) response.body() else null
        val result: Result<Any?>
        val exceptionOrNull: Throwable
        val trainingRepository: FirebaseAuthenticationDataSource
        val function1: (Result<Any?>) -> Unit
        if (CreatedTrainingDto::class.java == Unit::class.java && 200 <= code && code < 300) {
            result = Result.success(Unit as CreatedTrainingDto)
            if (result.isSuccess) {
                callback.invoke(result)
            }
            exceptionOrNull = result.exceptionOrNull() ?: return
            if (exceptionOrNull !is AuthenticationError.Unauthorized) {
                if (exceptionOrNull !is NetworkServiceError.InvalidResponse) {
                    return callback.invoke(Result.failure(exceptionOrNull))
                }
                if (exceptionOrNull.httpCode != 401) {
                    val httpCode = exceptionOrNull.httpCode
                    if (!(500 <= httpCode && httpCode < 600)) {
                        return callback.invoke(Result.failure(exceptionOrNull))
                    }
                }
            }
            trainingRepository = getInjected(FirebaseAuthenticationDataSource::class) as FirebaseAuthenticationDataSource
            function1 = RefreshAndRetry1(callback, this.callRef, exceptionOrNull, this.repository, this.token, this.training)
        } else if (body != null && 200 <= code && code < 300) {
            result = Result.success(body)
            if (result.isSuccess) {
                callback.invoke(result)
            }
            exceptionOrNull = result.exceptionOrNull() ?: return
            if (exceptionOrNull !is AuthenticationError.Unauthorized) {
                if (exceptionOrNull !is NetworkServiceError.InvalidResponse) {
                    return callback.invoke(Result.failure(exceptionOrNull))
                }
                if (exceptionOrNull.httpCode != 401) {
                    val httpCode = exceptionOrNull.httpCode
                    if (!(500 <= httpCode && httpCode < 600)) {
                        return callback.invoke(Result.failure(exceptionOrNull))
                    }
                }
            }
            trainingRepository = getInjected(FirebaseAuthenticationDataSource::class) as FirebaseAuthenticationDataSource
            function1 = RefreshAndRetry2(callback, this.callRef, exceptionOrNull, this.repository, this.token, this.training)
        } else if (code == 401) {
            result = Result.failure(AuthenticationError.Unauthorized)
            if (result.isSuccess) {
                callback.invoke(result)
            }
            exceptionOrNull = result.exceptionOrNull() ?: return
            if (exceptionOrNull !is AuthenticationError.Unauthorized) {
                if (exceptionOrNull !is NetworkServiceError.InvalidResponse) {
                    return callback.invoke(Result.failure(exceptionOrNull))
                }
                if (exceptionOrNull.httpCode != 401) {
                    val httpCode = exceptionOrNull.httpCode
                    if (!(500 <= httpCode && httpCode < 600)) {
                        return callback.invoke(Result.failure(exceptionOrNull))
                    }
                }
            }
            trainingRepository = getInjected(FirebaseAuthenticationDataSource::class) as FirebaseAuthenticationDataSource
            function1 = RefreshAndRetry4(callback, this.callRef, exceptionOrNull, this.repository, this.token, this.training)
        } else if (code == 408) {
            result = Result.failure(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            if (result.isSuccess) {
                callback.invoke(result)
            }
            exceptionOrNull = result.exceptionOrNull() ?: return
            if (exceptionOrNull !is AuthenticationError.Unauthorized) {
                if (exceptionOrNull !is NetworkServiceError.InvalidResponse) {
                    return callback.invoke(Result.failure(exceptionOrNull))
                }
                if (exceptionOrNull.httpCode != 401) {
                    val httpCode = exceptionOrNull.httpCode
                    if (!(500 <= httpCode && httpCode < 600)) {
                        return callback.invoke(Result.failure(exceptionOrNull))
                    }
                }
            }
            trainingRepository = getInjected(FirebaseAuthenticationDataSource::class) as FirebaseAuthenticationDataSource
            function1 = RefreshAndRetry3(callback, this.callRef, exceptionOrNull, this.repository, this.token, this.training)
        } else {
            // The error body is read once as a string and reused both for parsing and as the raw
            // text stored in the errors built below.
            val errorBodyString = response.errorBody()?.string()
            var errorJson: JsonElement?
            var parsedErrorMessage: String?
            try {
                // Parsing may throw, for example on text that is not JSON or on a missing body.
                // Any such throwable is caught below instead of escaping the Retrofit callback.
                errorJson = JsonParser.parseString(errorBodyString)
                // The message is taken only from a JSON object that has a string "message" field.
                // A missing field gives null without throwing, while an array body or a non-string
                // message throws.
                parsedErrorMessage = errorJson?.asJsonObject?.get("message")?.asString
            } catch (e: Throwable) {
                // Because the catch clears both values, a body that parsed but then failed at
                // asJsonObject or asString ends with errorJson null too. For example, "[1]" parses
                // to an array and then fails.
                Firebase.crashlytics.recordException(e)
                errorJson = null
                parsedErrorMessage = null
            }
            // A 5xx status takes priority over any message, so a server error whose body reads
            // like an unauthorized message still becomes ServerError, carrying both the raw text
            // and the parsed message.
            if (500 <= code && code < 600) {
                result = Result.failure(NetworkServiceError.ServerError(errorBodyString, parsedErrorMessage))
                if (result.isSuccess) {
                    callback.invoke(result)
                }
                exceptionOrNull = result.exceptionOrNull() ?: return
                if (exceptionOrNull !is AuthenticationError.Unauthorized) {
                    if (exceptionOrNull !is NetworkServiceError.InvalidResponse) {
                        return callback.invoke(Result.failure(exceptionOrNull))
                    }
                    if (exceptionOrNull.httpCode != 401) {
                        val httpCode = exceptionOrNull.httpCode
                        if (!(500 <= httpCode && httpCode < 600)) {
                            return callback.invoke(Result.failure(exceptionOrNull))
                        }
                    }
                }
                trainingRepository = getInjected(FirebaseAuthenticationDataSource::class) as FirebaseAuthenticationDataSource
                function1 = RefreshAndRetry5(callback, this.callRef, exceptionOrNull, this.repository, this.token, this.training)
            } else if (parsedErrorMessage == null) {
                result = Result.failure(NetworkServiceError.InvalidResponse(code, errorBodyString, errorJson, null))
                if (result.isSuccess) {
                    callback.invoke(result)
                }
                exceptionOrNull = result.exceptionOrNull() ?: return
                if (exceptionOrNull !is AuthenticationError.Unauthorized) {
                    if (exceptionOrNull !is NetworkServiceError.InvalidResponse) {
                        return callback.invoke(Result.failure(exceptionOrNull))
                    }
                    if (exceptionOrNull.httpCode != 401) {
                        val httpCode = exceptionOrNull.httpCode
                        if (!(500 <= httpCode && httpCode < 600)) {
                            return callback.invoke(Result.failure(exceptionOrNull))
                        }
                    }
                }
                trainingRepository = getInjected(FirebaseAuthenticationDataSource::class) as FirebaseAuthenticationDataSource
                function1 = RefreshAndRetry6(callback, this.callRef, exceptionOrNull, this.repository, this.token, this.training)
            } else {
                // Uppercasing both sides makes this match ignore case, and startsWith lets extra
                // text after the unauthorized marker still count as Unauthorized.
                val err = parsedErrorMessage.uppercase()
                val errUnit = ErrorMessage.UNAUTHORIZED.rawValue.uppercase()
                // A message-based Unauthorized is treated the same as a 401 status and leads to
                // the forced refresh, even when the HTTP code is something else, such as 403.
                if (err.startsWith(errUnit)) {
                    result = Result.failure(AuthenticationError.Unauthorized)
                    if (result.isSuccess) {
                        callback.invoke(result)
                    }
                    exceptionOrNull = result.exceptionOrNull() ?: return
                    if (exceptionOrNull !is AuthenticationError.Unauthorized) {
                        if (exceptionOrNull !is NetworkServiceError.InvalidResponse) {
                            return callback.invoke(Result.failure(exceptionOrNull))
                        }
                        if (exceptionOrNull.httpCode != 401) {
                            val httpCode = exceptionOrNull.httpCode
                            if (!(500 <= httpCode && httpCode < 600)) {
                                return callback.invoke(Result.failure(exceptionOrNull))
                            }
                        }
                    }
                    trainingRepository = getInjected(FirebaseAuthenticationDataSource::class) as FirebaseAuthenticationDataSource
                    function1 = RefreshAndRetry7(callback, this.callRef, exceptionOrNull, this.repository, this.token, this.training)
                } else {
                    // Only the message is uppercased here, not the rawValue it is compared with,
                    // so each equality test needs an exact, whole-message match.
                    val namedErrorMessage = parsedErrorMessage.uppercase()
                    // The checks run in order and the first match wins. Each named case maps to a
                    // fixed CreateTrainingError object with no payload.
                    val trainingError: Throwable? = if (namedErrorMessage == ErrorMessage.MISSING_MANDATORY_FIELDS.rawValue) {
                        CreateTrainingError.MissingMandatoryFields
                    } else if (namedErrorMessage == ErrorMessage.NOT_ENOUGH_PERMISSIONS.rawValue) {
                        CreateTrainingError.NotEnoughPermissions
                    } else if (namedErrorMessage == ErrorMessage.EXERCISE_NOT_FOUND.rawValue) {
                        CreateTrainingError.ExerciseNotFound
                    } else if (namedErrorMessage == ErrorMessage.PARENT_EXERCISE_DELETED.rawValue) {
                        CreateTrainingError.ParentExerciseDeleted
                    } else if (namedErrorMessage == ErrorMessage.PARENT_EXERCISE_NOT_FOUND.rawValue) {
                        CreateTrainingError.ParentExerciseNotFound
                    } else if (namedErrorMessage == ErrorMessage.NO_VALID_SUBSCRIPTION_DATE_FOUND.rawValue) {
                        CreateTrainingError.NoValidSubscriptionDateFound
                    } else if (namedErrorMessage == ErrorMessage.PARENT_EXERCISE_ORGANIZATION_EXPIRED.rawValue) {
                        CreateTrainingError.ParentExerciseOrganizationSubscriptionExpired
                    } else {
                        // Unlike the exact matches above, this one uses contains, and it passes
                        // the uppercased message into InvalidFieldFormat so the caller can see
                        // which field was rejected.
                        if (namedErrorMessage.contains(ErrorMessage.ERROR_INVALID_FIELD_FORMAT.rawValue)) CreateTrainingError.InvalidFieldFormat(namedErrorMessage) else null
                    }
                    // A recognised training error goes through the gate as a plain failure and
                    // reaches the callback unchanged, unless the gate treats its type as needing a
                    // refresh.
                    if (trainingError != null) {
                        result = Result.failure(trainingError)
                        if (result.isSuccess) {
                            callback.invoke(result)
                        }
                        exceptionOrNull = result.exceptionOrNull() ?: return
                        if (exceptionOrNull !is AuthenticationError.Unauthorized) {
                            if (exceptionOrNull !is NetworkServiceError.InvalidResponse) {
                                return callback.invoke(Result.failure(exceptionOrNull))
                            }
                            if (exceptionOrNull.httpCode != 401) {
                                val httpCode = exceptionOrNull.httpCode
                                if (!(500 <= httpCode && httpCode < 600)) {
                                    return callback.invoke(Result.failure(exceptionOrNull))
                                }
                            }
                        }
                        trainingRepository = getInjected(FirebaseAuthenticationDataSource::class) as FirebaseAuthenticationDataSource
                        function1 = RefreshAndRetry8(callback, this.callRef, exceptionOrNull, this.repository, this.token, this.training)
                    } else {
                        // An unrecognised message keeps the parsed message as well as the code,
                        // raw text and JSON, so the caller still gets the server's text inside
                        // InvalidResponse.
                        result = Result.failure(NetworkServiceError.InvalidResponse(code, errorBodyString, errorJson, parsedErrorMessage))
                        if (result.isSuccess) {
                            callback.invoke(result)
                        }
                        exceptionOrNull = result.exceptionOrNull() ?: return
                        if (exceptionOrNull !is AuthenticationError.Unauthorized) {
                            if (exceptionOrNull !is NetworkServiceError.InvalidResponse) {
                                return callback.invoke(Result.failure(exceptionOrNull))
                            }
                            if (exceptionOrNull.httpCode != 401) {
                                val httpCode = exceptionOrNull.httpCode
                                if (!(500 <= httpCode && httpCode < 600)) {
                                    return callback.invoke(Result.failure(exceptionOrNull))
                                }
                            }
                        }
                        trainingRepository = getInjected(FirebaseAuthenticationDataSource::class) as FirebaseAuthenticationDataSource
                        function1 = RefreshAndRetry9(callback, this.callRef, exceptionOrNull, this.repository, this.token, this.training)
                    }
                }
            }
        }
        // Every branch that did not return above has set both the data source and its own
        // RefreshAndRetry completion, so one shared call here starts the forced refresh.
        trainingRepository.refreshToken(true, function1)
    }
}
