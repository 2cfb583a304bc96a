/*
 * Declares per-user storage for settings, caches, one-rep-max values, test equations, UI flags and
 * the last exercise and encoder, each keyed by a userId and, where needed, an exercise, training,
 * view or encoder id. Values come in getter and setter pairs; most setters accept null, and
 * removeSharedPreferences is the only member that takes no user. AppPreferencesFactory returns the
 * DefaultAppPreferences implementation after binding it to a Context.
 */
package fit.vitruve.vitruve.presentation.utils

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.fatigue.FatigueSettings
import fit.vitruve.vitruve.data.models.feedbackOptions.FeedbackOption
import fit.vitruve.vitruve.data.models.training.TrainingsCache
import fit.vitruve.vitruve.presentation.models.EquationTests
import fit.vitruve.vitruve.presentation.models.ExerciseInfo
import fit.vitruve.vitruve.presentation.models.MetricsConfiguration
import fit.vitruve.vitruve.presentation.models.VBTCamEquationTests
import fit.vitruve.vitruve.presentation.models.VelocityZonesRangeConfiguration
import java.math.BigDecimal

interface AppPreferences {

    /*
    Logic:

    - Scoped by userId.
    - Setter and getter methods.
     */

    fun removeSharedPreferences()

    // Presentation models preferences

    fun getMetricsConfiguration(userId: String): MetricsConfiguration?

    fun setMetricsConfiguration(userId: String, metricsConfiguration: MetricsConfiguration?)

    /**
     * Returns non-null even though the setter accepts null, so a missing or cleared value still
     * yields FatigueSettings.
     */
    fun fatigueSettingsForUser(userId: String): FatigueSettings

    fun setFatigueSettingsForUser(userId: String, fatigueSettings: FatigueSettings?)

    fun getViewVisibility(userId: String, viewId: Int): Boolean

    fun setViewVisibility(userId: String, viewId: Int, isVisible: Boolean)

    // Caches

    fun getEncoderData(userId: String?, encoderUuid: String?): EncoderEntity?

    fun saveEncoderData(userId: String, encoderUuid: String?, encoderEntity: EncoderEntity?)

    /**
     * Cached trainings are kept separately for each exerciseId of a user.
     */
    fun getCachedTrainings(userId: String, exerciseId: String): TrainingsCache?

    fun setCachedTrainings(userId: String, exerciseId: String, trainingsCache: TrainingsCache?)

    // One rep max

    fun get1RMUserRecord(userId: String, trainingId: String): Double?

    fun save1RMUserRecord(userId: String, oneRmRecord: Double?, trainingId: String)

    fun useFeedbackForUser(userId: String): Boolean

    fun setUseFeedbackForUser(userId: String, state: Boolean)

    /**
     * Max RM is keyed by exerciseId while the 1RM record above is keyed by trainingId; both
     * setters take the value before the id, unlike the equation-test setters.
     */
    fun getMaxRm(userId: String, exerciseId: String): Double?

    fun setMaxRm(userId: String, maxRm: Double?, exerciseId: String)

    fun setEquationTestForUserForExercise(userId: String, exerciseId: String, equationTests: EquationTests?)

    fun equationTestsForUserForExercise(userId: String, exerciseId: String): EquationTests?

    fun setEquationTestVBTCamForUserForExercise(userId: String, exerciseId: String, equationTests: VBTCamEquationTests?)

    /**
     * The VBTCam equation tests are a separate type, read and written through their own accessor
     * pair.
     */
    fun equationTestsVBTCamForUserForExercise(userId: String, exerciseId: String): VBTCamEquationTests?

    fun showEccentricRepetitionsForUser(userId: String): Boolean

    fun setShowEccentricRepetitionsForUser(userId: String, state: Boolean)

    fun setOneRepMaxThresholdForUser(userId: String, value: BigDecimal?)

    /**
     * Null when no threshold is set or it was cleared.
     */
    fun oneRepMaxThresholdForUser(userId: String): BigDecimal?

    fun setVelocityZones(userId: String, velocityRangeConfiguration: VelocityZonesRangeConfiguration?)

    fun velocityZones(userId: String): VelocityZonesRangeConfiguration?

    fun feedbackOptionForUser(userId: String): FeedbackOption?

    fun setFeedbackOptionForUser(userId: String, feedbackOption: FeedbackOption)

    fun setDidUserHaveNewTraining(userId: String, state: Boolean)

    fun didUserHaveNewTraining(userId: String): Boolean

    fun didShowInitialTutorialForUser(userId: String): Boolean

    /**
     * Takes no state, so this method can only mark the tutorial as shown; the same holds for the
     * null one-repetition-maximum alert flag below.
     */
    fun setDidShowInitialTutorialForUser(userId: String)

    fun didShowNullOneRepetitionMaximumAlertForUser(userId: String): Boolean

    fun setDidShowNullOneRepetitionMaximumAlertForUser(userId: String)

    fun lastExerciseForUser(userId: String): ExerciseInfo?

    fun lastExerciseForUserOrCachedDefaultExerciseInfo(userId: String): ExerciseInfo?

    fun setLastExerciseForUser(userId: String, exerciseInfo: ExerciseInfo?)

    /**
     * The MAC address is held as a plain string, and the setter accepts null.
     */
    fun lastConnectedEncoderMACAddressForUser(userId: String): String?

    fun setLastConnectedEncoderMACAddressForUser(userId: String, encoderMACAddress: String?)
}
