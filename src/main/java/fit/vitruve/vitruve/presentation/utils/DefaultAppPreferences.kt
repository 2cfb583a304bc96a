/*
 * Keeps per-user settings and caches in Android SharedPreferences, one JSON string per preference
 * key. Each string holds a map keyed by user id, and some maps nest a second map keyed by
 * exercise, encoder, training or view id. Every public getter reads a private property whose
 * getter parses the whole JSON with Gson using a TypeToken. Every setter copies that map, changes
 * one entry and writes the whole map back. buildSharedPreferencesWithContext must run before
 * anything else, because key names are string resources resolved through the lateinit context.
 */
package fit.vitruve.vitruve.presentation.utils

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.fatigue.FatigueSettings
import fit.vitruve.vitruve.data.models.feedbackOptions.FeedbackOption
import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.data.models.training.TrainingsCache
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import fit.vitruve.vitruve.presentation.models.EquationTests
import fit.vitruve.vitruve.presentation.models.ExerciseInfo
import fit.vitruve.vitruve.presentation.models.MetricsConfiguration
import fit.vitruve.vitruve.presentation.models.VBTCamEquationTests
import fit.vitruve.vitruve.presentation.models.VelocityZonesRangeConfiguration

import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.Date

/**
 * Implements AppPreferences over one private SharedPreferences file; gson serializes every stored
 * map, and cacheDataManager supplies the fallback exercise list.
 */
class DefaultAppPreferences(
    private val gson: Gson,
    private val cacheDataManager: CacheDataManager
) : AppPreferences {

    /**
     * Set only by buildSharedPreferencesWithContext; reading either lateinit field earlier throws
     * UninitializedPropertyAccessException, and every key lookup needs context.
     */
    private lateinit var context: Context
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Must be called once before any getter or setter, because both lateinit fields are assigned
     * here and the file name itself comes from a string resource.
     */
    fun buildSharedPreferencesWithContext(context: Context) {
        this.context = context
        this.sharedPreferences = context.getSharedPreferences(
            string(R.string.vitruve_app_shared_preferences_id),
            Context.MODE_PRIVATE
        )
    }

    /**
     * Clears every key in the file, so all users' entries go at once, not just one user's; apply
     * updates memory at once and writes to disk in the background.
     */
    override fun removeSharedPreferences() {
        sharedPreferences.edit().clear().apply()
    }

    override fun lastConnectedEncoderMACAddressForUser(
        userId: String
    ): String? {
        // Returns null when the user has no stored address.
        return lastConnectedEncoderMACAddresses[userId]
    }

    /**
     * A null address removes the user's entry instead of storing null, so the getter then returns
     * null.
     */
    override fun setLastConnectedEncoderMACAddressForUser(
        userId: String,
        encoderMACAddress: String?
    ) {
        // The property getter parses the whole map from JSON, toMutableMap copies it, and
        // assigning the result makes the setter re-serialize and store the whole map.
        lastConnectedEncoderMACAddresses =
            lastConnectedEncoderMACAddresses.toMutableMap().apply {
                if (encoderMACAddress != null) {
                    this[userId] = encoderMACAddress
                } else {
                    remove(userId)
                }
            }
    }

    override fun didShowNullOneRepetitionMaximumAlertForUser(userId: String): Boolean {
        // Defaults to false; only the setter below writes, and it only writes true, so the flag
        // can be cleared only by removeSharedPreferences.
        return didShowNullOneRepetitionMaximumAlerts[userId] ?: false
    }

    override fun setDidShowNullOneRepetitionMaximumAlertForUser(userId: String) {
        didShowNullOneRepetitionMaximumAlerts = didShowNullOneRepetitionMaximumAlerts.toMutableMap()
            .apply {
                this[userId] = true
            }
    }

    override fun showEccentricRepetitionsForUser(userId: String): Boolean {
        // Users with no stored choice default to false.
        return showEccentricRepetitionsForUsers[userId] ?: false
    }

    override fun setShowEccentricRepetitionsForUser(userId: String, state: Boolean) {
        showEccentricRepetitionsForUsers = showEccentricRepetitionsForUsers.toMutableMap()
            .apply {
                this[userId] = state
            }
    }

    /**
     * Stores the option's id rather than the object, and feedbackOptionForUser maps it back.
     */
    override fun setFeedbackOptionForUser(userId: String, feedbackOption: FeedbackOption) {
        feedbackOptions = feedbackOptions.toMutableMap().apply {
            this[userId] = feedbackOption.id
        }
    }

    /**
     * A missing id, or an id for which getById gives null, falls through the elvis to VELOCITY, so
     * this never returns null despite its nullable type.
     */
    override fun feedbackOptionForUser(userId: String): FeedbackOption? {
        return feedbackOptions[userId]?.let { feedbackOption ->
            FeedbackOption.getById(feedbackOption)
        } ?: FeedbackOption.VELOCITY
    }

    override fun useFeedbackForUser(userId: String): Boolean {
        // Defaults to false when the user never set the switch.
        return feedbackSwitchStates[userId] ?: false
    }

    override fun setUseFeedbackForUser(userId: String, state: Boolean) {
        feedbackSwitchStates = feedbackSwitchStates.toMutableMap().apply {
            this[userId] = state
        }
    }

    /**
     * A null value removes the user's entry; Gson writes a BigDecimal as a JSON number and reads
     * it back as BigDecimal through the TypeToken.
     */
    override fun setOneRepMaxThresholdForUser(userId: String, value: BigDecimal?) {
        oneRepetitionMaximums = oneRepetitionMaximums.toMutableMap().apply {
            if (value != null) this[userId] = value else remove(userId)
        }
    }

    override fun oneRepMaxThresholdForUser(userId: String): BigDecimal? {
        return oneRepetitionMaximums[userId]
    }

    override fun setFatigueSettingsForUser(userId: String, fatigueSettings: FatigueSettings?) {
        fatigueSettingsByUser = fatigueSettingsByUser.toMutableMap().apply {
            // Settings are kept only if at least one of the two fatigue fields is non-null.
            // Otherwise the user's entry is removed, so the getter returns the default with
            // both fields null.
            if (fatigueSettings != null &&
                (fatigueSettings.fatigueIntraPercentage != null || fatigueSettings.fatigueBetweenSettings != null)
            ) {
                this[userId] = fatigueSettings
            } else {
                remove(userId)
            }
        }
    }

    override fun fatigueSettingsForUser(userId: String): FatigueSettings {
        // Never returns null: a missing entry yields FatigueSettings with both fields null,
        // matching what the setter removes.
        return fatigueSettingsByUser[userId] ?: FatigueSettings(null, null)
    }

    /**
     * A null exerciseInfo removes the stored entry.
     */
    override fun setLastExerciseForUser(userId: String, exerciseInfo: ExerciseInfo?) {
        lastExercises = lastExercises.toMutableMap().apply {
            if (exerciseInfo != null) this[userId] = exerciseInfo else remove(userId)
        }
    }

    override fun lastExerciseForUser(userId: String): ExerciseInfo? {
        return lastExercises[userId]
    }

    /**
     * Falls back in order: stored last exercise, then the first valid exercise whose uniqueName is
     * "BP", then the first valid exercise, then null. A null or empty list from cacheDataManager
     * gives null, and the fallback is returned but never saved. Example: no stored entry and valid
     * exercises [SQ, BP] gives the BP exercise.
     */
    override fun lastExerciseForUserOrCachedDefaultExerciseInfo(userId: String): ExerciseInfo? {
        return lastExerciseForUser(userId) ?: run {
            val validExercises = cacheDataManager.validExercisesForUser(userId)
            val initialExercise = validExercises
                ?.firstOrNull {
                    // The literal "BP" is matched exactly against uniqueName.
                    it.uniqueName == "BP"
                } ?: validExercises
                ?.firstOrNull()
            // Only id, uniqueName and name carry over into the ExerciseInfo.
            initialExercise?.let { exercise ->
                ExerciseInfo(
                    id = exercise.id,
                    uniqueName = exercise.uniqueName,
                    name = exercise.name
                )
            }
        }
    }

    override fun didShowInitialTutorialForUser(userId: String): Boolean {
        // Defaults to false; the setter only ever writes true.
        return didShowInitialTutorials[userId] ?: false
    }

    override fun setDidShowInitialTutorialForUser(userId: String) {
        didShowInitialTutorials = didShowInitialTutorials.toMutableMap().apply {
            this[userId] = true
        }
    }

    /**
     * The first step drops an expired entry so the second step finds nothing. Entries hold JSON
     * plus the save time in ms, and age is compared with 86_400_000 ms (24 h). Saved at T, read at
     * T+86_400_001 it is removed and null returned; read at exactly T+86_400_000 it is still
     * returned.
     */
    override fun equationTestsForUserForExercise(userId: String, exerciseId: String): EquationTests? {
        equationTestsByUser[userId]?.get(exerciseId)?.let {
            // cached equation tests expire after one day
            if (Date().time - it.second > 86_400_000L) {
                // Passing null routes the setter to its removal branch, which rewrites the whole
                // stored map.
                setEquationTestForUserForExercise(userId, exerciseId = exerciseId, null)
            }
        }
        // Reads the property again, so a removal just made is seen; a null JSON string in the pair
        // also yields null.
        return equationTestsByUser[userId]?.let { userMap ->
            userMap[exerciseId]?.let { equationTests ->
                equationTests.first?.let { equationTestsJson ->
                    gson.fromJson(equationTestsJson, EquationTests::class.java)
                }
            }
        }
    }

    /**
     * Non-null tests are stored as JSON with the current time, which starts the one-day expiry;
     * null removes only that exercise, leaving the user's map in place even when empty.
     */
    override fun setEquationTestForUserForExercise(userId: String,
                                                   exerciseId: String,
                                                   equationTests: EquationTests?) {
        equationTests?.let { equationTests ->
            equationTestsByUser = equationTestsByUser.toMutableMap().apply {
                val newUserMap = this[userId]?.toMutableMap() ?: mutableMapOf()
                // Serializes a copy whose four zone fields are copied too; nulls stay null.
                newUserMap[exerciseId] = Pair(gson.toJson(equationTests
                    .copy(
                        veryLight = equationTests.veryLight?.copy(),
                        light = equationTests.light?.copy(),
                        medium = equationTests.medium?.copy(),
                        heavy = equationTests.heavy?.copy()
                    )
                ), Date().time)
                this[userId] = newUserMap
            }
        } ?: run {
            equationTestsByUser = equationTestsByUser.toMutableMap().apply {
                val newUserMap = this[userId]?.toMutableMap() ?: mutableMapOf()
                newUserMap.remove(exerciseId)
                this[userId] = newUserMap
            }
        }
    }

    /**
     * Same expiry and removal flow as equationTestsForUserForExercise, but on the VBTCam map and
     * key; older than 86_400_000 ms means removed and null returned.
     */
    override fun equationTestsVBTCamForUserForExercise(userId: String, exerciseId: String): VBTCamEquationTests? {
        vbtCamEquationTestsByUser[userId]?.get(exerciseId)?.let {
            // cached equation tests expire after one day
            if (Date().time - it.second > 86_400_000L) {
                setEquationTestVBTCamForUserForExercise(userId, exerciseId = exerciseId, null)
            }
        }
        return vbtCamEquationTestsByUser[userId]?.let { userMap ->
            userMap[exerciseId]?.let { equationTests ->
                equationTests.first?.let {  equationTestsJson ->
                    gson.fromJson(equationTestsJson, VBTCamEquationTests::class.java)
                }
            }
        }
    }

    /**
     * Mirrors setEquationTestForUserForExercise for the VBTCam map, but serializes eTests directly
     * without copying nested fields.
     */
    override fun setEquationTestVBTCamForUserForExercise(
        userId: String,
        exerciseId: String,
        equationTests: VBTCamEquationTests?
    ) {
        equationTests?.let { eTests ->
            vbtCamEquationTestsByUser = vbtCamEquationTestsByUser.toMutableMap().apply {
                val newUserMap = this[userId]?.toMutableMap() ?: mutableMapOf()
                newUserMap[exerciseId] = Pair(gson.toJson(eTests), Date().time)
                this[userId] = newUserMap
            }
        } ?: run {
            vbtCamEquationTestsByUser = vbtCamEquationTestsByUser.toMutableMap().apply {
                val newUserMap = this[userId]?.toMutableMap() ?: mutableMapOf()
                newUserMap.remove(exerciseId)
                this[userId] = newUserMap
            }
        }
    }

    /**
     * Stored when either scaled bound is non-null, otherwise removed. The getter returns a
     * configuration only when both bounds are set, so min=1, max=null is stored but read back as
     * null.
     */
    override fun setVelocityZones(
        userId: String,
        velocityRangeConfiguration: VelocityZonesRangeConfiguration?
    ) {
        velocityZonesRanges = velocityZonesRanges.toMutableMap().apply {
            if (velocityRangeConfiguration != null &&
                (velocityRangeConfiguration.minValueScaled != null ||
                        velocityRangeConfiguration.maxValueScaled != null)
            ) {
                this[userId] = velocityRangeConfiguration
            } else {
                remove(userId)
            }
        }
    }

    /**
     * Both minValueScaled and maxValueScaled must be non-null; any other stored entry reads as
     * null.
     */
    override fun velocityZones(userId: String): VelocityZonesRangeConfiguration? {
        return velocityZonesRanges[userId]?.let { velocityZones ->
            if (velocityZones.minValueScaled != null && velocityZones.maxValueScaled != null) {
                velocityZones
            } else {
                null
            }
        }
    }

    /**
     * Always writes, even when encoderEntity is null: Gson turns null into the JSON text null,
     * which getEncoderData parses back to null. encoderUuid may be null and is then used as the
     * map key.
     */
    override fun saveEncoderData(
        userId: String,
        encoderUuid: String?,
        encoderEntity: EncoderEntity?
    ) {
        encoders = encoders.toMutableMap().apply {
            val newEncoders = this[userId]?.toMutableMap() ?: mutableMapOf()
            newEncoders[encoderUuid] = Pair(gson.toJson(encoderEntity), Date().time)
            this[userId] = newEncoders
        }
    }

    /**
     * Null userId or encoderUuid are looked up as map keys like any other; no stored entry gives
     * null. The saved timestamp is not checked here.
     */
    override fun getEncoderData(userId: String?, encoderUuid: String?): EncoderEntity? {
        return encoders[userId]?.get(encoderUuid)?.let {
            gson.fromJson(it.first, EncoderEntity::class.java)
        }
    }

    override fun getViewVisibility(userId: String, viewId: Int): Boolean {
        // Views with no stored state default to false; Gson stores the Int keys as JSON strings
        // and converts them back through the TypeToken.
        return viewVisibilities[userId]?.get(viewId) ?: false
    }

    override fun setViewVisibility(userId: String, viewId: Int, isVisible: Boolean) {
        viewVisibilities = viewVisibilities.toMutableMap().apply {
            val newViewVisibilities = this[userId]?.toMutableMap() ?: mutableMapOf()
            newViewVisibilities[viewId] = isVisible
            this[userId] = newViewVisibilities
        }
    }

    /**
     * The record value is the pair's second element; the first holds the JSON form of trainingId.
     */
    override fun get1RMUserRecord(userId: String, trainingId: String): Double? {
        return user1RmRecords[userId]?.get(trainingId)?.second
    }

    /**
     * A null record is stored as a null value rather than removed, so the getter returns null
     * either way.
     */
    override fun save1RMUserRecord(userId: String, oneRmRecord: Double?, trainingId: String) {
        user1RmRecords = user1RmRecords.toMutableMap().apply {

            val newUserRecords = this[userId]?.toMutableMap() ?: mutableMapOf()
            newUserRecords[trainingId] = Pair(gson.toJson(trainingId), oneRmRecord)
            this[userId] = newUserRecords
        }
    }

    override fun getMaxRm(userId: String, exerciseId: String): Double? {
        // Returns the value part of the pair, or null when no user, exercise or value exists.
        return maxRms[userId]?.get(exerciseId)?.second
    }

    /**
     * Like save1RMUserRecord, a null maxRm is kept as an entry with a null value.
     */
    override fun setMaxRm(userId: String, maxRm: Double?, exerciseId: String) {
        maxRms = maxRms.toMutableMap().apply {

            val newExerciseRms = this[userId]?.toMutableMap() ?: mutableMapOf()
            newExerciseRms[exerciseId] = Pair(gson.toJson(exerciseId), maxRm)
            this[userId] = newExerciseRms
        }
    }

    override fun didUserHaveNewTraining(userId: String): Boolean {
        // Defaults to false when never set.
        return didUserHaveNewTrainings[userId] ?: false
    }

    override fun setDidUserHaveNewTraining(userId: String, state: Boolean) {
        didUserHaveNewTrainings = didUserHaveNewTrainings.toMutableMap().apply {
            this[userId] = state
        }
    }

    /**
     * A null trainingsCache is stored as the JSON text null with a timestamp, so
     * getCachedTrainings then returns null.
     */
    override fun setCachedTrainings(
        userId: String, exerciseId: String, trainingsCache: TrainingsCache?
    ) {
        cachedTrainings = cachedTrainings.toMutableMap().apply {
            val cackedExercisePairs = this[userId]?.toMutableMap() ?: mutableMapOf()
            cackedExercisePairs[exerciseId] = Pair(gson.toJson(trainingsCache), Date().time)
            this[userId] = cackedExercisePairs
        }
    }

    /**
     * Parses the stored JSON; the saved time is not compared here.
     */
    override fun getCachedTrainings(userId: String, exerciseId: String): TrainingsCache? {
        return cachedTrainings[userId]?.get(exerciseId)?.let {
            gson.fromJson(it.first, TrainingsCache::class.java)
        }
    }

    /**
     * A null configuration removes the entry, so the getter goes back to its default.
     */
    override fun setMetricsConfiguration(
        userId: String,
        metricsConfiguration: MetricsConfiguration?
    ) {
        metricsConfigurations = metricsConfigurations.toMutableMap().apply {
            if (metricsConfiguration == null) {
                remove(userId)
            } else {
                this[userId] = metricsConfiguration
            }
        }
    }

    override fun getMetricsConfiguration(userId: String): MetricsConfiguration {
        // Never null: without an entry the default is MAIN_VELOCITY_METRIC as main metric and
        // FATIGUE as secondary.
        return metricsConfigurations[userId] ?: MetricsConfiguration(
            mainMetric = listOf(TrainingMetric.MAIN_VELOCITY_METRIC),
            secondaryMetrics = listOf(TrainingMetric.FATIGUE)
        )
    }

    // -------------------------------------------------------------------------------------
    //region Set/getValue<T>

    private class DidShowNullOneRepetitionMaximumAlertType : TypeToken<Map<String, Boolean>>()
    /**
     * Each access reads and parses the whole JSON, so one read-modify-write in a setter does two
     * SharedPreferences operations; a missing key gives an empty map.
     */
    private var didShowNullOneRepetitionMaximumAlerts: Map<String, Boolean>
    get() = getValue(
        DidShowNullOneRepetitionMaximumAlertType().type,
        R.string.vitruve_pref_key_didShowNullOneRepetitionMaximumAlert
    ) ?: mapOf()
    set(value) {
        setValue(
            R.string.vitruve_pref_key_didShowNullOneRepetitionMaximumAlert,
            value
        )
    }

    /**
     * The TypeToken subclass keeps the generic map type so Gson can rebuild Map<String, Boolean>
     * despite erasure.
     */
    private class ShowEccentricRepetitionsType : TypeToken<Map<String, Boolean>>()
    private var showEccentricRepetitionsForUsers: Map<String, Boolean>
    get() = getValue(
        ShowEccentricRepetitionsType().type,
        R.string.vitruve_pref_key_showEccentricRepetitionsForUser
    ) ?: mapOf()
    set(value) {
        setValue(
            R.string.vitruve_pref_key_showEccentricRepetitionsForUser,
            value
        )
    }

    /**
     * Values are the encoder MAC strings; the setter removes entries rather than storing null.
     */
    private class LastConnectedEncoderMacAddressType : TypeToken<Map<String, String>>()
    private var lastConnectedEncoderMACAddresses: Map<String, String>
    get() = getValue(
        LastConnectedEncoderMacAddressType().type,
        R.string.vitruve_pref_key_lastConnectedEncoderMACAddressForUser
    ) ?: mapOf()
    set(value) {
        setValue(
            R.string.vitruve_pref_key_lastConnectedEncoderMACAddressForUser,
            value
        )
    }

    /**
     * Values are FeedbackOption ids, not option objects.
     */
    private class FeedbackOptionType : TypeToken<Map<String, Int>>()
    private var feedbackOptions: Map<String, Int>
    get() = getValue(
        FeedbackOptionType().type,
        R.string.vitruve_pref_key_feedbackOption
    ) ?: mapOf()
    set(value) {
        setValue(
            R.string.vitruve_pref_key_feedbackOption,
            value
        )
    }

    private class FeedbackSwitchType : TypeToken<Map<String, Boolean>>()
    private var feedbackSwitchStates: Map<String, Boolean>
    get() = getValue(
        FeedbackSwitchType().type,
        R.string.vitruve_pref_key_feedback_switch
    ) ?: mapOf()
    set(value) {
        setValue(
            R.string.vitruve_pref_key_feedback_switch,
            value
        )
    }

    /**
     * Gson rebuilds values as BigDecimal because the TypeToken names that type.
     */
    private class OneRepetitionMaximumType : TypeToken<Map<String, BigDecimal>>()
    private var oneRepetitionMaximums: Map<String, BigDecimal>
    get() = getValue(
        OneRepetitionMaximumType().type,
        R.string.vitruve_pref_key_one_repetition_maximum,
    ) ?: mapOf()
    set(value) {
        setValue(
            R.string.vitruve_pref_key_one_repetition_maximum,
            value
        )
    }

    /**
     * Gson rebuilds each value as FatigueSettings from its JSON object.
     */
    private class FatigueSettingsType : TypeToken<Map<String, FatigueSettings>>()
    private var fatigueSettingsByUser: Map<String, FatigueSettings>
    get() = getValue(
        FatigueSettingsType().type,
        R.string.vitruve_pref_key_fatigue_settings
    ) ?: mapOf()
    set(value) {
        setValue(
            R.string.vitruve_pref_key_fatigue_settings,
            value
        )
    }

    private class LastExerciseType : TypeToken<Map<String, ExerciseInfo>>()
    private var lastExercises: Map<String, ExerciseInfo>
    get() = getValue(
        LastExerciseType().type,
        R.string.vitruve_pref_key_last_exercise_settings
    ) ?: mapOf()
    set(value) {
        setValue(
            R.string.vitruve_pref_key_last_exercise_settings,
            value
        )
    }

    /**
     * Only true values are ever written by the public setter.
     */
    private class DidShowInitialTutorialType : TypeToken<Map<String, Boolean>>()
    private var didShowInitialTutorials: Map<String, Boolean>
        get() = getValue(
            DidShowInitialTutorialType().type,
            R.string.vitruve_pref_key_did_show_initial_tutorial_settings
        ) ?: mapOf()
        set(value) {
            setValue(
                R.string.vitruve_pref_key_did_show_initial_tutorial_settings,
                value
            )
        }

    /**
     * Inner pair is (JSON of EquationTests or null, save time in ms); the time drives the one-day
     * expiry.
     */
    private class EquationTestsType : TypeToken<Map<String, Map<String, Pair<String?, Long>>>>()
    private var equationTestsByUser: Map<String, Map<String, Pair<String?, Long>>>
        get() = getValue(
            EquationTestsType().type,
            R.string.vitruve_pref_key_equationTestsForUserForExercise,
        ) ?: mapOf()
        set(value) {
            setValue(
                R.string.vitruve_pref_key_equationTestsForUserForExercise,
                value
            )
        }

    /**
     * Same shape as equationTestsByUser, kept under its own key for VBTCam tests.
     */
    private class VbtCamEquationTestsType : TypeToken<Map<String, Map<String, Pair<String?, Long>>>>()
    private var vbtCamEquationTestsByUser: Map<String, Map<String, Pair<String?, Long>>>
        get() = getValue(
            VbtCamEquationTestsType().type,
            R.string.vitruve_pref_key_equationTestsVBTCamForUserForExercise,
        ) ?: mapOf()
        set(value) {
            setValue(
                R.string.vitruve_pref_key_equationTestsVBTCamForUserForExercise,
                value
            )
        }

    /**
     * Per-user map of exercise id to BigDecimal, stored under its own preference key.
     */
    private class VbtCamRangeOfMotionType : TypeToken<Map<String, Map<String, BigDecimal>>>()
    private var vbtCamRangeOfMotionByUser: Map<String, Map<String, BigDecimal>>
        get() = getValue(
            VbtCamRangeOfMotionType().type,
            R.string.vitruve_pref_key_equationTestsVBTCamRangeOfMotionForUserForExercise,
        ) ?: mapOf()
        set(value) {
            setValue(
                R.string.vitruve_pref_key_equationTestsVBTCamRangeOfMotionForUserForExercise,
                value
            )
        }

    /**
     * Entries may hold just one bound; velocityZones filters those out when reading.
     */
    private class VelocityZonesRangeType : TypeToken<Map<String, VelocityZonesRangeConfiguration>>()
    private var velocityZonesRanges: Map<String, VelocityZonesRangeConfiguration>
        get() = getValue(
            VelocityZonesRangeType().type,
            R.string.vitruve_pref_key_velocity_zones
        ) ?: mapOf()
        set(value) {
            setValue(
                R.string.vitruve_pref_key_velocity_zones,
                value
            )
        }

    /**
     * Inner pair is (encoder JSON, save time in ms) keyed by encoder uuid.
     */
    private class EncodersType : TypeToken<Map<String, Map<String, Pair<String?, Long>>>>()
    private var encoders: Map<String, Map<String?, Pair<String, Long>>>
        get() = getValue(
            EncodersType().type,
            R.string.vitruve_pref_key_encoders
        ) ?: mapOf()
        set(value) {
            setValue(
                R.string.vitruve_pref_key_encoders,
                value
            )
        }

    /**
     * Nested map of view id to visibility per user.
     */
    private class ViewVisibilityType : TypeToken<Map<String, Map<Int, Boolean>>>()
    private var viewVisibilities: Map<String, Map<Int, Boolean>>
        get() = getValue(
            ViewVisibilityType().type,
            R.string.vitruve_pref_key_view_visibility
        ) ?: mapOf()
        set(value) {
            setValue(
                R.string.vitruve_pref_key_view_visibility,
                value
            )
        }

    /**
     * Inner pair is (JSON of trainingId, record value), keyed by training id.
     */
    private class User1RmRecordType : TypeToken<Map<String, Map<String, Pair<String, Double?>>>>()
    private var user1RmRecords: Map<String, Map<String, Pair<String, Double?>>>
        get() = getValue(
            User1RmRecordType().type,
            R.string.vitruve_pref_key_one_rm_record
        ) ?: mapOf()
        set(value) {
            setValue(
                R.string.vitruve_pref_key_one_rm_record,
                value
            )
        }

    /**
     * Same pair shape as user1RmRecords, keyed by exercise id.
     */
    private class MaxRmType : TypeToken<Map<String, Map<String, Pair<String, Double?>>>>()
    private var maxRms: Map<String, Map<String, Pair<String, Double?>>>
        get() = getValue(
            MaxRmType().type,
            R.string.vitruve_pref_key_max_rm_record
        ) ?: mapOf()
        set(value) {
            setValue(
                R.string.vitruve_pref_key_max_rm_record,
                value
            )
        }

    /**
     * Per-user boolean with a false default in the getter.
     */
    private class DidUserHaveNewTrainingType : TypeToken<Map<String, Boolean>>()
    private var didUserHaveNewTrainings: Map<String, Boolean>
    get() = getValue(
        DidUserHaveNewTrainingType().type,
        R.string.vitruve_pref_key_didUserHaveNewTraining
    ) ?: mapOf()
    set(value) {
        setValue(
            R.string.vitruve_pref_key_didUserHaveNewTraining,
            value
        )
    }

    /**
     * Inner pair is (TrainingsCache JSON, save time in ms) keyed by exercise id.
     */
    private class CachedTrainingsType : TypeToken<Map<String, Map<String, Pair<String, Long>>>>()
    private var cachedTrainings: Map<String, Map<String, Pair<String, Long>>>
        get() = getValue(
            CachedTrainingsType().type,
            R.string.vitruve_pref_key_cachedTrainings
        ) ?: mapOf()
        set(value) {
            setValue(
                R.string.vitruve_pref_key_cachedTrainings,
                value
            )
        }

    /**
     * Stored as whole objects per user; removal restores the default metrics.
     */
    private class MetricsConfigurationType : TypeToken<Map<String, MetricsConfiguration>>()
    private var metricsConfigurations: Map<String, MetricsConfiguration>
        get() = getValue(
            MetricsConfigurationType().type,
            R.string.vitruve_pref_key_metricsConfiguration
        ) ?: mapOf()
        set(value) {
            setValue(
                R.string.vitruve_pref_key_metricsConfiguration,
                value
            )
        }

    //endregion

    private fun string(key: Int): String = ResourcesCompat(context).getString(key)

    /**
     * Resolves the resource id to the key text and delegates to the String overload.
     */
    private inline fun <reified T> getValue(type: Type, keyResourceId: Int): T? =
        getValue(type, string(keyResourceId))

    /**
     * Gson parses with the given Type, not with T, so the TypeToken must match the stored shape; T
     * only fixes the caller's result type.
     */
    private inline fun <reified T> getValue(type: Type, key: String): T? {
        // A key that was never written, or was cleared, yields null, which the properties turn
        // into an empty map.
        val jsonString = sharedPreferences.getString(key, null) ?: return null
        return gson.fromJson(jsonString, type)
    }

    /**
     * Resolves the resource id to the key name before writing.
     */
    private inline fun <reified T> setValue(keyResourceId: Int, value: T) =
        setValue(string(keyResourceId), value)

    /**
     * The whole value is re-serialized on every write, so write cost grows with all users' entries
     * under that key.
     */
    private inline fun <reified T> setValue(key: String, value: T) {
        val jsonString = gson.toJson(value)
        sharedPreferences.edit().apply {
            putString(key, jsonString)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next getValue sees the new JSON immediately.
            apply()
        }
    }
}
