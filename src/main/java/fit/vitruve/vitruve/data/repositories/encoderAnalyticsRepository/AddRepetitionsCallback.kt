/*
 * Handles the response of an add-repetitions request. It sorts each HTTP outcome or transport
 * failure into a Result and delivers it to the caller's callback. For unauthorized outcomes it
 * forces a Firebase token refresh and sends the same repetitions again. The callback, the shared
 * call reference and the repository travel together, so a resend reuses the same callback and
 * replaces the call that the reference points to. Each handled case in onResponse returns, so the
 * checks run in order: success body, 401, 408, then the parsed error body.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.ResponseBody

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.ErrorMessage
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.jvm.internal.Ref

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * encoderId and repetitionsCountEntity are kept so that a resend after a token refresh posts the
 * same data. callRef is shared with whoever started the request, so replacing its element lets
 * them cancel whichever call is current.
 */
class AddRepetitionsCallback(private val callback: (Result<ResponseBody>) -> Unit,
                                    private val callRef: Ref.ObjectRef<Call<ResponseBody>>,
                                    private val repository: DefaultEncoderAnalyticsRepository,
                                    private val token: String,
                                    private val encoderId: String,
                                    private val repetitionsCountEntity: RepetitionsCountEntity
) : Callback<ResponseBody> {

    
    /**
     * Order matters here. A successful response with a body is delivered first. A successful
     * response with a null body falls through to the status checks and the error-body parsing
     * below.
     */
    override fun onResponse(call: Call<ResponseBody>,response: Response<ResponseBody>){
    val code = response.raw().code
    response.takeIf { it.isSuccessful }?.body()?.also {
        val result = Result.success(it)
        when {
            result.isSuccess -> callback.invoke(result)
        }
        result.exceptionOrNull()?.also { error ->
            
    // Unauthorized and server errors refresh the token and send the request again
    when {
        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
            // The true argument forces a refresh.
            getInjected<FirebaseAuthenticationDataSource>().refreshToken(true) {
            it.fold({ newToken ->
                val previousCall: Call<ResponseBody> = callRef.element
                previousCall.cancel()
                // Cancelling the old call before swapping in the new one from _addRepetitions
                // keeps callRef pointing at the live request. The new call reports to the same
                // callback.
                callRef.element = repository._addRepetitions(newToken, encoderId,repetitionsCountEntity, callback)
            }, { })
        }
        }
        else -> callback.invoke(Result.failure(error))
    }
        }
        // Returning here keeps a delivered success from also running the error classification
        // below.
        return
    }
    when {
        // A 401 becomes AuthenticationError.Unauthorized straight away, without reading the error
        // body, and that error matches the refresh branch below.
        code == 401 -> {
            val result = Result.failure<ResponseBody>(AuthenticationError.Unauthorized)
            when {
                result.isSuccess -> callback.invoke(result)
            }
            result.exceptionOrNull()?.also { error ->
                
    when {
        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
            // If the forced refresh succeeds, the request is resent with the new token. If it
            // fails, the Unauthorized error is reported to the callback.
            getInjected<FirebaseAuthenticationDataSource>().refreshToken(true) {
            it.fold({ newToken ->
                val previousCall: Call<ResponseBody> = callRef.element
                previousCall.cancel()
                callRef.element = repository._addRepetitions(newToken, encoderId,repetitionsCountEntity, callback)
            }, { callback.invoke(Result.failure(error)) })
        }
        }
        else -> callback.invoke(Result.failure(error))
    }
            }
            return
        }
    }
    when {
        // A 408 becomes a Timeout connection error with no cause. It is neither Unauthorized nor
        // InvalidResponse, so it goes to the callback as a failure without a refresh.
        code == 408 -> {
            val result = Result.failure<ResponseBody>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(null)))
            when {
                result.isSuccess -> callback.invoke(result)
            }
            result.exceptionOrNull()?.also { error ->
                
    when {
        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
            getInjected<FirebaseAuthenticationDataSource>().refreshToken(true) {
            it.fold({ newToken ->
                val previousCall: Call<ResponseBody> = callRef.element
                previousCall.cancel()
                callRef.element = repository._addRepetitions(newToken, encoderId,repetitionsCountEntity, callback)
            }, { })
        }
        }
        else -> callback.invoke(Result.failure(error))
    }
            }
            return
        }
    }
    // The error body is read once here. errorJson keeps the parsed tree so it can be attached to
    // InvalidResponse, and errorBody holds the string under the "message" key.
    response.errorBody()?.string().let { errorBodyRaw ->
          var errorJson: JsonElement? = null
          val errorBody = runCatching {
            errorJson = JsonParser.parseString(errorBodyRaw)
            errorJson?.asJsonObject?.get("message")?.asString 
        }.getOrElse {
            // A body that is not a JSON object throws inside runCatching. The exception is
            // recorded in Crashlytics, and both errorJson and errorBody end up null. For example,
            // a plain-text 400 body yields InvalidResponse(400, raw, null, null).
            Firebase.crashlytics.recordException(it)
            errorJson = null
            null
        }
        when {
              // The checks run top to bottom. Any 5xx becomes ServerError whatever the body holds.
              // Next, a missing message gives InvalidResponse without one. Then a message that
              // begins with the unauthorized text, compared case-insensitively, gives
              // Unauthorized. The !! is reached only when errorBody is non-null.
              code in 500..599 -> Result.failure<ResponseBody>(NetworkServiceError.ServerError(errorBodyRaw,errorBody))
            errorBody==null -> Result.failure<ResponseBody>(NetworkServiceError.InvalidResponse(code,errorBodyRaw,errorJson,null))
              errorBody!!.uppercase().startsWith(ErrorMessage.UNAUTHORIZED.rawValue.uppercase())->Result.failure<ResponseBody>(AuthenticationError.Unauthorized)
            else -> Result.failure<ResponseBody>(NetworkServiceError.InvalidResponse(code,errorBodyRaw,errorJson,errorBody))
        }
    }.also { result ->
        
    when {
        result.isSuccess -> callback.invoke(result)
    }
    result.exceptionOrNull()?.also { error ->
            
    when {
        // Unauthorized, or an InvalidResponse whose code is 401 or 5xx, forces a token refresh and
        // a resend. Any other error, such as ServerError or a 404 InvalidResponse, goes to the
        // callback. If the refresh fails, the classified error is reported.
        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
            getInjected<FirebaseAuthenticationDataSource>().refreshToken(true) {
            it.fold({ newToken ->
                val previousCall: Call<ResponseBody> = callRef.element
                previousCall.cancel()
                callRef.element = repository._addRepetitions(newToken, encoderId,repetitionsCountEntity, callback)
            }, { callback.invoke(Result.failure(error)) })
        }
        }
        else -> callback.invoke(Result.failure(error))
    }
        }
    }
    }
    
    /**
     * Transport failures are mapped by exception type. UnknownHostException becomes
     * CannotResolveHost, SocketTimeoutException becomes Timeout carrying the cause, and anything
     * else becomes Failure. Each result then goes through the same refresh-or-report check.
     */
    override fun onFailure(call: Call<ResponseBody>,t: Throwable) 
    {
    when {
            t is UnknownHostException -> {
            val result = Result.failure<ResponseBody>(NetworkServiceError.ConnectionError(ConnectionFailure.CannotResolveHost(t)))
            when {
                result.isSuccess -> callback.invoke(result)
            }
            result.exceptionOrNull()?.also { error ->
                
    when {
        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
            getInjected<FirebaseAuthenticationDataSource>().refreshToken(true) {
            it.fold({ newToken ->
                val previousCall: Call<ResponseBody> = callRef.element
                previousCall.cancel()
                callRef.element = repository._addRepetitions(newToken, encoderId,repetitionsCountEntity, callback)
            }, { })
        }
        }
        else -> callback.invoke(Result.failure(error))
    }
            }
        }
        t is SocketTimeoutException -> {
            val result = Result.failure<ResponseBody>(NetworkServiceError.ConnectionError(ConnectionFailure.Timeout(t)))
            when {
                result.isSuccess -> callback.invoke(result)
            }
            result.exceptionOrNull()?.also { error ->
                
    when {
        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
            getInjected<FirebaseAuthenticationDataSource>().refreshToken(true) {
            it.fold({ newToken ->
                val previousCall: Call<ResponseBody> = callRef.element
                previousCall.cancel()
                callRef.element = repository._addRepetitions(newToken, encoderId,repetitionsCountEntity, callback)
            }, { })
        }
        }
        else -> callback.invoke(Result.failure(error))
    }
            }
        }
        else -> {
            val result = Result.failure<ResponseBody>(NetworkServiceError.Failure(t))
            when {
                result.isSuccess -> callback.invoke(result)
            }
            result.exceptionOrNull()?.also { error ->
                
    when {
        error is AuthenticationError.Unauthorized || error is NetworkServiceError.InvalidResponse && (error.httpCode == 401 || error.httpCode in 500..599) -> {
            getInjected<FirebaseAuthenticationDataSource>().refreshToken(true) {
            it.fold({ newToken ->
                val previousCall: Call<ResponseBody> = callRef.element
                previousCall.cancel()
                callRef.element = repository._addRepetitions(newToken, encoderId,repetitionsCountEntity, callback)
            }, { })
        }
        }
        else -> callback.invoke(Result.failure(error))
    }
            }
        }
    }
    }
}
