/*
 * Maps each event constant to the PascalCase string held in title, giving callers one fixed list
 * of event labels instead of loose literals. Constants are grouped by screen or flow, and most
 * titles put the screen first and the action second. Kotlin's valueOf and enumValueOf look up the
 * constant name, not title, so turning a received title back into a constant needs a search such
 * as entries.first { it.title == label }.
 */
package fit.vitruve.vitruve.presentation.models.analytics

enum class FirebaseAnalyticsEventsName(val title: String) {
    NEW_TRAINING_START_TRAINING_EVENT("NewTrainingStartTraining"),
    NEW_TRAINING_BLUETOOTH_EVENT("NewTrainingBluetooth"),
    /**
     * A title need not mirror its constant name: SELECT_WEIGHT_EVENT yields
     * "WeightScreenSelectWeight". Renaming a constant leaves the string it carries unchanged,
     * while editing a title changes it.
     */
    SELECT_WEIGHT_EVENT("WeightScreenSelectWeight"),
    WEIGHT_CLOSE_EVENT("WeightScreenCloseScreen"),
    USER_SCREEN_EDIT_EVENT("UserScreenUserEdited"),
    USER_SCREEN_LOG_OUT_EVENT("UserScreenLogOut"),
    USER_SCREEN_ID_EVENT("UserScreenIdSelected"),
    TERMS_AND_CONDITIONS_EVENT("LoginScreenTermsConditions"),
    FORGOT_PASSWORD_EVENT("LoginScreenForgotPassword"),
    LOGIN_SCREEN_REGISTER_EVENT("LoginScreenRegister"),
    LOGIN_SCREEN_LOGIN_EVENT("LoginScreenLogin"),
    REGISTER_USER_EVENT("RegisterScreenCreate"),
    REGISTER_USER_DATA_COMPLETE_EVENT("RegisterUserDataCompleteRegister"),
    EMAIL_VERIFICATION_CANCELED_EVENT("EmailVerificationCanceled"),
    EMAIL_VERIFICATION_RESEND_EVENT("EmailVerificationResendEmail"),
    COMPLETE_REGISTER_OPEN_EVENT("CompleteRegisterOpened"),
    /**
     * Seven ResumeSession constants share one prefix and their titles differ only after it, so
     * each title in this list is still distinct.
     */
    RESUME_SESSION_SET_PERCENTAGE_EVENT("ResumeSessionSetPercentage"),
    RESUME_SESSION_START_SET_EVENT("ResumeSessionStartSet"),
    RESUME_SESSION_ON_CLICK_EVENT("ResumeSessionOnClick"),
    RESUME_SESSION_DELETE_REP_EVENT("ResumeSessionDeleteRep"),
    RESUME_SESSION_SET_ACTION_DELETE_EVENT("ResumeSessionSetActionDelete"),
    RESUME_SESSION_SET_ACTION_LAST_THREE_TRAININGS_EVENT("ResumeSessionSetActionLastThreeTrainings"),
    RESUME_SESSION_END_TRAINING_EVENT("ResumeSessionEndTraining"),
    ROM_SCREEN_SAVE_ROM_EVENT("ROMScreenSaveROM"),
    ROM_SCREEN_GO_BACK_EVENT("ROMScreenGoBack"),
    SPEED_SCREEN_EXIT_EVENT("SpeedScreenExit"),
    SPEED_SCREEN_RECORD_TRAINING_EVENT("SpeedScreenRecordTraining"),
    SPEED_SCREEN_PERFORM_REP_EVENT("SpeedScreenPerformRep"),
    NEW_ENCODER_EVENT("NewEncoder"),
    RECORD_TRAINING_PERFORM_REP_EVENT("RecordTrainingPerformRep"),
    RECORD_TRAINING_EXIT_EVENT("RecordTrainingExit"),
    RECORD_TRAINING_START_RECORD_EVENT("RecordTrainingStartRecord"),
    RECORD_TRAINING_SWITCH_CAMERA_EVENT("RecordTrainingSwitchCamera"),
    RECORD_TRAINING_SHARE_EVENT("RecordTrainingShare"),
    RECORD_TRAINING_CANCEL_EVENT("RecordTrainingCancel"),
    RECORD_TRAINING_HIDE_WIDGET_EVENT("RecordTrainingHideWidget"),
    RECORD_TRAINING_ADD_WIDGET_EVENT("RecordTrainingAddWidget"),
    /**
     * Preference titles are not uniform: PREFERENCES_SCREEN_FATIGUE_SWITCH_EVENT ends in
     * "Switched". The two PREFERENCE_SCREEN constants further down also use the
     * "PreferencesScreen" prefix despite their shorter constant names.
     */
    PREFERENCES_SCREEN_SELECT_ECCENTRIC_EVENT("PreferencesScreenSelectEccentric"),
    PREFERENCES_SCREEN_ON_CLICK_HELP_ROM_EVENT("PreferencesScreenOnClickHelpROM"),
    PREFERENCES_SCREEN_FATIGUE_SWITCH_EVENT("PreferencesScreenFatigueSwitched"),
    PREFERENCES_SCREEN_VELOCITY_ZONES_SWITCHED_EVENT("PreferencesScreenVelocityZonesSwitched"),
    FEEDBACK_SELECTOR_EVENT("FeedbackSelector"),
    EQUATION_RM_INFO_VBT_CAM_EVENT("EquationRMInfoVBTCamInfo"),
    EQUATION_RM_INFO_GO_TO_INFO_EVENT("EquationRMInfoGoToInfo"),
    EQUATION_RM_INFO_SELECT_ROM_EVENT("EquationRMInfoSelectedROM"),
    EQUATION_RM_INFO_GO_TO_EQUATION_EVENT("EquationRMInfoGoToEquation"),
    EFFORT_VIEW_VIDEO_IMPORT_EVENT("EffortViewVideoImport"),
    EQUATION_CHANGED_EVENT("EquationChanged"),
    NEW_EQUATION_EDIT_RM_EVENT("NewEquationEditRM"),
    CREATE_EQUATION_EVENT("CreateEquation"),
    /**
     * From here on some constants drop the _EVENT suffix, and the title is what counts:
     * NEW_EQUATION_EDIT_MANUAL_RECORDS carries the singular "NewEquationEditManualRecord".
     */
    NEW_EQUATION_EDIT_RECORDS("NewEquationEditRecords"),
    NEW_EQUATION_EDIT_MANUAL_RECORDS("NewEquationEditManualRecord"),
    NEW_EQUATION_VELOCITY_SELECTED("NewEquationVelocitySelected"),
    FATIGUE_SCREEN_SAVE_EVENT("FatigueScreenSaveFatigue"),
    SAVE_WORKOUT_DISCARD_EVENT("SaveWorkoutDiscard"),
    SAVE_WORKOUT_SAVE_EVENT("SaveWorkoutSave"),
    SAVE_WORKOUT_PERFORM_RECORD_EVENT("SaveWorkoutPerformRecord"),
    VELOCITY_ZONES_SAVE_ACTION_EVENT("VelocityZonesSaveAction"),
    VELOCITY_ZONES_CANCEL_ACTION_EVENT("VelocityZonesCancelAction"),
    /**
     * There is one constant per zone, first to fourth, so the chosen zone is encoded by which
     * constant is picked rather than by a separate number.
     */
    VELOCITY_ZONES_FIRST_ZONE_SELECTED_EVENT("VelocityZonesFirstZoneSelected"),
    VELOCITY_ZONES_SECOND_ZONE_SELECTED_EVENT("VelocityZonesSecondZoneSelected"),
    VELOCITY_ZONES_THIRD_ZONE_SELECTED_EVENT("VelocityZonesThirdZoneSelected"),
    VELOCITY_ZONES_FOURTH_ZONE_SELECTED_EVENT("VelocityZonesFourthZoneSelected"),
    VBT_CAM_CLOSE_VIEW_EVENT("VBTCamCloseView"),
    VBT_CAM_START_RECORDING_EVENT("VBTCamStartRecording"),
    VBT_CAM_LAST_FRAME_EVENT("VBTCamLastFrame"),
    VBT_CAM_NEXT_FRAME_EVENT("VBTCamNextFrame"),
    /**
     * The acronym stays in capitals in this title, "VBTCamFinishFPSSelection", rather than being
     * split into PascalCase words.
     */
    VBT_CAM_FINISH_FPS_SELECTION_EVENT("VBTCamFinishFPSSelection"),
    VBT_CAM_QUICK_TEST_DISCARD_ACTION_EVENT("VBTCamQuickTestDiscardAction"),
    VBT_CAM_QUICK_TEST_SAVE_ACTION_EVENT("VBTCamQuickTestSaveAction"),
    VBT_CAM_QUICK_TEST_BACK_ACTION_EVENT("VBTCamQuickTestBackAction"),
    VBT_CAM_QUICK_TEST_EXPORT_EVENT("VBTCamQuickTestExportVideo"),
    VBT_CAM_QUICK_TEST_EXPAND_EVENT("VBTCamQuickTestExpandVideo"),
    ENCODER_SELECTED_EVENT("EncoderSelected"),
    EXERCISE_SELECTED_EVENT("ExerciseScreenSelectExercise"),
    /**
     * These titles name user attributes rather than actions. MEAN_VELOCITY_METRIC_EVENT carries
     * "MainVelocityMetric", so match on the title text, not the constant name.
     */
    MULTI_ATHLETE_USER_EVENT("MultiAthleteUser"),
    WITH_ENCODER_EVENT("WithEncoder"),
    USER_TYPE_EVENT("UserType"),
    GENDER_EVENT("Gender"),
    USER_HEIGHT_EVENT("UserHeight"),
    USER_WEIGHT_EVENT("UserWeight"),
    MEAN_VELOCITY_METRIC_EVENT("MainVelocityMetric"),
    USER_SPORTS_EVENT("UserSport"),
    USER_UNITY_OF_WEIGHT("UserUnityOfWeight"),
    EXERCISE_CREATE_FROM_CUSTOM("ExerciseCreateFromCustom"),
    EXERCISE_CREATE_FROM_TEMPLATE("ExerciseCreateFromTemplate"),
    SECONDARY_VARIABLE_CANCEL_ACTION("SecondaryVariablesCancelAction"),
    PREFERENCE_SCREEN_MAIN_VAR_UPDATED("PreferencesScreenMainVarUpdated"),
    PREFERENCE_SCREEN_SEC_VAR_UPDATED("PreferencesScreenSecVarUpdated"),
    EXERCISE_DETAILS_EDIT("ExerciseDetailEdit"),
    EXERCISE_DETAIL_FAV_ACTION("ExerciseDetailFavAction"),
    EXERCISE_EDIT_TEMPLATE("ExerciseEditTemplate"),
    EXERCISE_EDIT_CUSTOM("ExerciseEditCustom"),
    /**
     * The semicolon closes the constant list. New constants go before it, and their titles should
     * stay distinct from every existing one.
     */
    CREATE_TAG("CreateTag");
}
