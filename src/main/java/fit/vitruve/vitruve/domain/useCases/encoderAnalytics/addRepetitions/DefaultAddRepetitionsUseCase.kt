/*
 * Turns the repository's callback-based upload of repetition counts into a suspending call. Each
 * execute first cancels any stored task. It then starts the repository request, keeps the returned
 * handle so cancelTask can reach it, and suspends until the callback delivers a Result. A success
 * returns the response body and a failure is thrown to the caller.
 */
package fit.vitruve.vitruve.domain.useCases.encoderAnalytics.addRepetitions

import android.util.Log
import okhttp3.ResponseBody
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.RepetitionsCountEntity
import fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository.EncoderAnalyticsRepository
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultAddRepetitionsUseCase(
    private val encoderAnalyticsRepository: EncoderAnalyticsRepository
) : AddRepetitionsUseCase {
    /**
     * Handle of the most recent repository request; it is replaced on every execute and never
     * reset to null.
     */
    private var cancellableTask: CancellableTask? = null

    override suspend fun execute(
        token: String,
        repetitionsCountEntity: RepetitionsCountEntity,
        encoderId: String
    ): ResponseBody {
        // Cancel the current task if there is one
        cancelTask()
        // The coroutine stays suspended until the callback below resumes it with either the body
        // or the error.
        return suspendCoroutine { continuation ->
            // Execute the task
            cancellableTask = encoderAnalyticsRepository.addRepetitions(
                token,
                repetitionsCountEntity,
                encoderId
            ) { result ->
                // Handle the result of the task
                result.onSuccess { result ->
                    Log.e("DefaultAddRepetitionsUseCase", "SuccessRequest")
                    continuation.resume(result)
                }
                result.onFailure {
                    Log.e("DefaultAddRepetitionsUseCase", "fail : $it")
                    // The failure is rethrown to the caller of execute as an exception.
                    continuation.resumeWithException(it)
                }
            }
        }
    }

    /**
     * Only forwards cancel to the stored handle; it does nothing if execute has never run.
     */
    override suspend fun cancelTask() {
        cancellableTask?.cancel()
    }
}
