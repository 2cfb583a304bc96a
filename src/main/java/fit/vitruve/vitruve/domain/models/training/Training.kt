package fit.vitruve.vitruve.domain.models.training

import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * This class represents a training of an exercise together with its best values.
 *
 * @property id Unique identifier of the training.
 * @property highestPeakPower Highest peak power achieved in the training.
 * @property highestMeanPower Highest mean power achieved in the training.
 * @property highestLiftWeight Highest lift weight achieved in the training.
 * @property highestOneRepetitionMaximum Highest one repetition maximum value.
 * @property fastestPeakVelocity Fastest peak velocity achieved in the training.
 * @property fastestAverageVelocity Fastest average velocity achieved in the training.
 * @property highestPeakForce Highest peak force achieved in the training.
 * @property athleteBodyWeight Athlete's body weight.
 * @property startDate Start date of the training session.
 * @property endDate End date of the training session.
 * @property comments Additional comments.
 * @property trainingSetCollectionId Identifier of the training set collection.
 * @property exerciseId Identifier of the exercise.
 * @property exerciseUniqueName Unique name of the exercise.
 * @property mainVelocityMetric Main velocity metric used in the training.
 * @property createdWithVBTCam Indicates whether the training was created using VBTCam.
 */

data class Training(
    val id: String,
    val highestPeakPower: BigDecimal?,
    val trainingSetCollectionId: String,
    val highestMeanPower: BigDecimal?,
    val highestLiftWeight: BigDecimal,
    val highestOneRepetitionMaximum: BigDecimal?,
    val fastestPeakVelocity: BigDecimal?,
    val fastestAverageVelocity: BigDecimal?,
    val highestPeakForce: BigDecimal?,
    val athleteBodyWeight: BigDecimal?,
    val startDate: Date,
    val endDate: Date?,
    val comments: String?,
    val exerciseId: String?,
    val exerciseUniqueName: String,
    val mainVelocityMetric: MainVelocityMetric,
    val createdWithVBTCam: Boolean
    ) : Serializable
