/*
 * Wraps the repository's callback-based encoder save in a suspending call that returns the
 * server's EncoderEntity. Each execute cancels the previously stored task before starting a new
 * one. It then suspends until the callback's Result resumes it with the entity or throws its
 * error.
 */
package fit.vitruve.vitruve.domain.useCases.encoderAnalytics.createDevice

import android.util.Log
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository.EncoderAnalyticsRepository
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultCreateDeviceUseCase(
    private val encoderAnalyticsRepository: EncoderAnalyticsRepository
) : CreateDeviceUseCase {
    /**
     * Last handle returned by saveEncoderToServer; it is overwritten by each execute and read only
     * by cancelTask.
     */
    private var cancellableTask: CancellableTask? = null

    override suspend fun execute(token: String, encoderEntity: EncoderEntity): EncoderEntity {
        // Cancel the current task if there is one
        cancelTask()
        return suspendCoroutine { continuation ->
            // Execute the task
            cancellableTask = encoderAnalyticsRepository.saveEncoderToServer(token, encoderEntity) { result ->
                // Handle the result of the task
                result.onSuccess { result ->
                    Log.e("DefaultCreateDeviceUseCase", "SuccessRequest")
                    // Returns the entity delivered by the repository callback rather than the
                    // encoderEntity argument.
                    continuation.resume(result)
                }
                result.onFailure {
                    Log.e("DefaultCreateDeviceUseCase", "fail : $it")
                    continuation.resumeWithException(it)
                }
            }
        }
    }

    /**
     * Does nothing when no request has been started yet.
     */
    override suspend fun cancelTask() {
        cancellableTask?.cancel()
    }
}
