/*
 * Fetches repetition velocity data for a user, exercise and lift weight through the repository's
 * callback API, and exposes it as a suspend call. Each execute first cancels the previous request,
 * then stores the new handle so that cancelTask can stop it. Entries that lack a date or a
 * velocity are logged and dropped.
 */
package fit.vitruve.vitruve.domain.useCases.training.lastTrainingsInfoUseCase

import android.util.Log
import fit.vitruve.vitruve.data.models.CancellableTask
import fit.vitruve.vitruve.data.repositories.trainingRepository.TrainingRepository
import fit.vitruve.vitruve.domain.models.training.LastThreeMPVRepsData
import java.math.BigDecimal
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultLastTrainingsInfoUseCase(
    private val trainingRepository: TrainingRepository
) : LastTrainingsInfoUseCase {

    /**
     * Holds only the latest request handle. Each execute overwrites it, and it is not cleared when
     * a request completes.
     */
    private var request: CancellableTask? = null

    override fun cancelTask() {
        request?.cancel()
    }

    override suspend fun execute(token: String,
                                 userId: String,
                                 exerciseUniqueName: String,
                                 liftWeight: BigDecimal): List<LastThreeMPVRepsData> {
        // Stops any request still pending from an earlier call before the new handle replaces it.
        cancelTask()
        return suspendCoroutine { continuation ->
            request = trainingRepository.lastThreeHighestMeanPropulsiveVelocityRepetitions(
                token,
                userId,
                exerciseUniqueName,
                liftWeight) { result ->
                result.fold(
                    onSuccess = { lastTrainingsInfo ->
                        val cleanedUpLastTrainingsInfo = mutableListOf<LastThreeMPVRepsData>()
                        lastTrainingsInfo.forEach { exercise ->
                            val repetitionData = exercise.timestamp?.toDate()
                            val meanPropulsiveVelocity = exercise.meanPropulsiveVelocityMPV
                            // Both fields must be present. For example, an entry with a date but a
                            // null velocity yields null here and is skipped. The returned list can
                            // therefore be shorter than what the repository sent, or empty.
                            val newRepetitionData = if (repetitionData != null
                                && meanPropulsiveVelocity != null) {
                                LastThreeMPVRepsData(
                                    repetitionData,
                                    meanPropulsiveVelocity)
                            } else {
                                Log.w(TAG, "Repetition date or mpv are null")
                                null
                            }
                            newRepetitionData?.let { cleanedUpLastTrainingsInfo.add(it) }
                        }
                        continuation.resume(cleanedUpLastTrainingsInfo)
                    },
                    onFailure = {
                        continuation.resumeWithException(it)
                    }
                )
            }
        }
    }

    companion object { const val TAG = "LastThreeUseCase" }
}
