/*
 * Carries the settings for a training session to TrainingScreenActivity. The constructor stores
 * each Data field as an Intent extra, keyed by the name of a Key constant. The receiving side
 * rebuilds the settings with Data(intent). getTrainingData returns the Data object passed to the
 * constructor and does not read the extras back.
 */
package fit.vitruve.vitruve.presentation.views.trainingScreen

import android.content.Context
import android.content.Intent
import fit.vitruve.vitruve.data.models.fatigue.FatigueSettings
import fit.vitruve.vitruve.data.models.feedbackOptions.FeedbackOption
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.presentation.models.MetricsConfiguration
import fit.vitruve.vitruve.presentation.models.VelocityZonesRangeConfiguration
import java.io.Serializable
import java.math.BigDecimal

class TrainingScreenActivityIntent(context: Context, private val data: Data) : Intent(context, TrainingScreenActivity::class.java) {
    class Data(
            val exercise: Exercise,
            val liftWeightInKilograms: BigDecimal,
            val fatigueSettings: FatigueSettings?,
            val feedbackOption: FeedbackOption?,
            val velocityZonesRangeConfiguration: VelocityZonesRangeConfiguration?,
            val useFeedbackSettings: Boolean,
            val saveEccentricRepetitions: Boolean,
            val metricsConfiguration: MetricsConfiguration?
    ) {
        /**
         * Exercise and lift weight use a hard cast, so an intent lacking either extra throws here.
         * The nullable settings use a safe cast and become null when absent, and absent flags read
         * as false.
         */
        constructor(intent: Intent) : this(
                exercise = intent.getSerializableExtra(Key.EXERCISE.name) as Exercise,
                liftWeightInKilograms = intent.getSerializableExtra(Key.LIFT_WEIGHT.name) as BigDecimal,
                fatigueSettings = intent.getSerializableExtra(Key.FATIGUE_SETTINGS.name) as? FatigueSettings,
                feedbackOption = intent.getSerializableExtra(Key.FEEDBACK_OPTION.name) as? FeedbackOption,
                velocityZonesRangeConfiguration = intent.getSerializableExtra(Key.VELOCITY_ZONES_RANGE_CONFIGURATION.name) as? VelocityZonesRangeConfiguration,
                useFeedbackSettings = intent.getBooleanExtra(Key.USE_FEEDBACK_SETTINGS.name, false),
                saveEccentricRepetitions = intent.getBooleanExtra(Key.SAVE_ECCENTRIC_REPETITIONS.name, false),
                metricsConfiguration = intent.getSerializableExtra(Key.METRICS_CONFIGURATION.name) as? MetricsConfiguration
        )
    }

    /**
     * Each field is written under the same key that the secondary constructor reads it from.
     * Adding a field to Data needs a matching putExtra here and a matching read there.
     */
    init {
        putExtra(Key.EXERCISE.name, data.exercise)
        putExtra(Key.LIFT_WEIGHT.name, data.liftWeightInKilograms)
        putExtra(Key.FATIGUE_SETTINGS.name, data.fatigueSettings)
        putExtra(Key.FEEDBACK_OPTION.name, data.feedbackOption)
        putExtra(Key.VELOCITY_ZONES_RANGE_CONFIGURATION.name, data.velocityZonesRangeConfiguration)
        putExtra(Key.USE_FEEDBACK_SETTINGS.name, data.useFeedbackSettings)
        putExtra(Key.SAVE_ECCENTRIC_REPETITIONS.name, data.saveEccentricRepetitions)
        putExtra(Key.METRICS_CONFIGURATION.name, data.metricsConfiguration)
    }

    fun getTrainingData(): Data {
        return data
    }

    /**
     * Only the constant names matter, because they are the extra keys. Renaming a constant changes
     * its key for both writing and reading at once.
     */
    private enum class Key {
        EXERCISE,
        LIFT_WEIGHT,
        FATIGUE_SETTINGS,
        FEEDBACK_OPTION,
        VELOCITY_ZONES_RANGE_CONFIGURATION,
        USE_FEEDBACK_SETTINGS,
        SAVE_ECCENTRIC_REPETITIONS,
        METRICS_CONFIGURATION
    }
}
