/*
 * Startup screen that fetches remote configuration, blocks the app when the installed build is
 * older than the remote latest version and an update is forced, and otherwise tries an automatic
 * login. onCreate registers two observers on the view model and then starts the config fetch. A
 * config success triggers the login attempt, and a login result registers session singletons,
 * records analytics user properties and moves on to the main menu or the login screen. Two pieces
 * of state are shared: shouldAnimateProgressBar suppresses the delayed spinner once any result has
 * arrived, and infiniteDialog holds the latest error dialog so onResume can show it again.
 */
package fit.vitruve.vitruve.presentation.views.initialLoadingScreen

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.data.models.user.UserGender
import fit.vitruve.vitruve.data.models.user.UserProfileType
import fit.vitruve.vitruve.data.models.user.UserSport
import fit.vitruve.vitruve.databinding.ActivityInitialLoadBinding
import fit.vitruve.vitruve.domain.useCases.userAuthentication.automaticLoginAttemptUseCase.SessionDataInfo
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.models.VersionNumber
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.views.login.LoginActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuActivityIntent
import java.math.BigDecimal

/**
 * Stays on screen only until a login result arrives; both result branches start another activity
 * and call finish.
 */
class InitialLoadingScreenActivity : VitruveActivity() {

    // UI components
    private val binding: ActivityInitialLoadBinding by lazy { ActivityInitialLoadBinding.inflate(layoutInflater) }
    /**
     * Supplies the remoteConfigResult and loginAttemptResult streams observed below, plus the
     * height and weight formatters used for analytics.
     */
    private val initialLoadViewModel by injectedViewModels<InitialLoadingScreenViewModel>()

    // Nullable components
    private var infiniteDialog: AlertDialog? = null

    // Regular properties
    private var shouldAnimateProgressBar = true

    // lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // If the literal does not parse, the raw string is shown unchanged instead of the
        // formatted one.
        val appVersion = VersionNumber.parseString("v2.4.3 (35)")?.formatToString(true) ?: "v2.4.3 (35)"
        binding.appVersionInitialLoad.text = appVersion

        // Set firebase auth current language
        initialLoadViewModel.setCurrentFirebaseAuthLanguage()
        environmentToast()
        // Show the loading progress bar in case loading takes too long
        Utils.runAfterDelay(1000L) {
            // The flag is read after the one-second delay, so a fast result never shows the
            // spinner. For example, a config error at 400 ms sets it to false, and at 1000 ms
            // nothing happens.
            if (shouldAnimateProgressBar) {
                binding.progressBarInitialLoad.visibility = View.VISIBLE
            }
        }

        // Loading remote config and try to log in user automatically
        observeLoginAttemptResult()
        observeRemoteConfigResult()
        fetchRemoteConfigAndTryLoginCurrentUser()
    }

    override fun onResume() {
        super.onResume()

        // If there's an infinite dialog visible, then we show it again when activity gains focus
        if (infiniteDialog?.isShowing == false) {
            infiniteDialog?.show()
        }
    }
    // endregion

    // region Private Implementation
    private fun fetchRemoteConfigAndTryLoginCurrentUser() {
        initialLoadViewModel.fetchRemoteConfig()
    }

    private fun tryLoginCurrentUser() {
        // The device's ANDROID_ID string is passed as-is to the view model's login attempt.
        val androidId = Settings.Secure.getString(
            applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        initialLoadViewModel.tryLoginCurrentUser(androidId)
    }
    // endregion

    // region Observers
    private fun observeRemoteConfigResult() {
        initialLoadViewModel.remoteConfigResult.observe(this) { remoteConfigResult ->
            if (remoteConfigResult == null) {
                // DO NOTHING
                return@observe
            }

            runOnUiThread {
                when (remoteConfigResult) {
                    is ResultWithError.Error -> {
                        shouldAnimateProgressBar = false
                        binding.progressBarInitialLoad.visibility = View.GONE

                        // The error pairs a string resource id with an optional parsed code.
                        // Without a code, the resource text is shown. With a code, the generic
                        // message is formatted with it. Either way, Retry restarts the whole flow
                        // from the config fetch.
                        val (errorStringId, errorCodeParsed) = remoteConfigResult.errorValue
                        if (errorCodeParsed == null)
                            buildRetryErrorDialog(ResourcesCompat(this).getString(errorStringId)) {
                                fetchRemoteConfigAndTryLoginCurrentUser()
                            }
                        else
                            buildRetryErrorDialog(ResourcesCompat(this).getString(R.string.vitruve_error_with_message,  errorCodeParsed)) {
                                fetchRemoteConfigAndTryLoginCurrentUser()
                            }
                    }
                    is ResultWithError.Success -> {
                        val remoteConfig = remoteConfigResult.successValue
                        // The hardcoded version is compared with the remote latest version. For
                        // example, 2.4.3 against 2.5.0 with forceUpdate true shows the update
                        // dialog; with forceUpdate false, the flow continues to login.
                        val currentAppVersion = VersionNumber.parseString("2.4.3")
                        if (currentAppVersion == null) {
                            shouldAnimateProgressBar = false
                            binding.progressBarInitialLoad.visibility = View.GONE
                            // The dismiss listener re-shows the same dialog, so every dismissal
                            // brings it back and the flow cannot continue past this error.
                            buildInfiniteErrorDialog(ResourcesCompat(this).getString(R.string.vitruve_error_with_message, "Error parsing current version string"), null) {
                                infiniteDialog?.show()
                            }
                        }
                        else if (currentAppVersion < remoteConfig.latestAppVersion && remoteConfig.forceUpdate) {
                            shouldAnimateProgressBar = false
                            binding.progressBarInitialLoad.visibility = View.GONE
                            // This dialog has no dismiss listener. After OK it stays closed until
                            // onResume shows it again, for example on returning from the store or
                            // browser.
                            buildInfiniteErrorDialog(ResourcesCompat(this).getString(R.string.vitruve_must_update_app),
                                {
                                    val intent = Intent(Intent.ACTION_VIEW,
                                        Uri.parse(remoteConfig.downloadAppUrl)
                                    )
                                    // Without the catch, a device with no handler for the download
                                    // URL would throw when OK is tapped. Here it is only logged.
                                    try {
                                        startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                        Log.w(TAG, "No app can open the download link", e)
                                    }
                                },
                                null
                            )
                        }
                        else {
                            // Remote config ok here, continue flow...
                            tryLoginCurrentUser()
                        }
                    }
                }
            }
        }
    }

    private fun observeLoginAttemptResult() {
        initialLoadViewModel.loginAttemptResult.observe(this) { result ->
            if (result == null) {
                // DO NOTHING
                return@observe
            }

            // Any non-null login result, success or error, ends the spinner permanently.
            shouldAnimateProgressBar = false
            binding.progressBarInitialLoad.visibility = View.GONE
            when (result) {
                is ResultWithError.Success -> {
                    val sessionData = result.successValue
                    // Analytics properties are sent and the token and session singletons are
                    // registered before the main menu is started.
                    sendUserPropertiesInfo(sessionData)
                    registerSingleton { FirebaseToken(sessionData.token) }
                    registerSingleton { SessionData(sessionData.uid, sessionData.currentEmail, sessionData.user) }
                    sendUserUidToFireBaseAnalytics(sessionData.uid)
                    Firebase.crashlytics.setUserId(sessionData.uid)

                    // Names of zero or one character get no welcome toast.
                    if (sessionData.user.name.length > 1) {
                        val welcomeMessage = ResourcesCompat(this)
                            .getString(R.string.vitruve_welcome_message, sessionData.user.name)

                        Toast.makeText(
                            applicationContext, welcomeMessage,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    startActivity(MainMenuActivityIntent(this, MainMenuActivityIntent.Data(false)))
                    // Finishing removes the loading screen from the back stack, so Back from the
                    // login opened at log out cannot return to it.
                    finish()
                }

                is ResultWithError.Error -> {
                    // Something went wrong
                    Log.d(TAG, result.errorValue.toInt().toString())
                    // The error value is converted to an Int and used as a string resource id for
                    // the toast text. The log line above prints that same number.
                    Toast.makeText(applicationContext, result.errorValue.toInt(),
                        Toast.LENGTH_LONG).show()
                    // Redirect user to login Activity, finishing this one so Back cannot return
                    // to a loading screen whose flow has ended.
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            }
        }
    }
    // endregion

    // region Alerts
    private fun buildRetryErrorDialog(errorMessage: String, positiveAction: () -> Unit) {
        // Stored in infiniteDialog so onResume can show it again. Touching outside does not cancel
        // it, and Retry runs the supplied action.
        infiniteDialog = VitruveAlertDialogBuilder(this)
            .setTitle(R.string.vitruve_error)
            .setIcon(R.drawable.ic_baseline_error_24)
            .setMessage(errorMessage)
            .setPositiveButton(R.string.vitruve_retry) { _, _ -> positiveAction() }
            .create()

        // The non-null assertion holds because the field was assigned on the previous statement.
        infiniteDialog!!.setCanceledOnTouchOutside(false)
        infiniteDialog!!.show()
    }

    /**
     * Both callbacks may be null. A null positive action makes OK only close the dialog, and a
     * null dismiss callback leaves dismissal without effect.
     */
    private fun buildInfiniteErrorDialog(errorMessage: String, positiveAction: (() -> Unit)?, onDismissListener: (() -> Unit)?) {
        infiniteDialog = VitruveAlertDialogBuilder(this)
            .setTitle(R.string.vitruve_error)
            .setIcon(R.drawable.ic_baseline_error_24)
            .setMessage(errorMessage)
            .setPositiveButton(android.R.string.ok) { _, _ -> positiveAction?.invoke() }
            .create()

        // The listener runs on every dismissal, including the one caused by tapping OK.
        infiniteDialog!!.setOnDismissListener { onDismissListener?.invoke() }
        infiniteDialog!!.setCanceledOnTouchOutside(false)
        infiniteDialog!!.show()
    }
    // endregion

    //region Properties Analytics
    private fun sendUserPropertiesInfo(sessionDataInfo: SessionDataInfo) {
        // Sets each user property once per successful automatic login, taking values from the user
        // in the session data.
        sendUserProfileTypeRecordToAnalytics(sessionDataInfo.user.profileType)
        sendUserGenderRecordToAnalytics(sessionDataInfo.user.gender)
        sendUserHeightRecordToAnalytics(sessionDataInfo.user.height)
        sendUserWeightRecordToAnalytics(sessionDataInfo.user.getCurrentWeight().value)
        sendMeanVelocityMetricRecordToAnalytics(sessionDataInfo.user.mainVelocityMetric)
        sendUserSportsRecordToAnalytics(sessionDataInfo.user.sports)
        // Metric maps to "kg" and imperial to "lb". Any other value sends no weight unit property.
        when(sessionDataInfo.user.preferredSystemOfMeasurement){
            SystemOfMeasurement.METRIC -> sendUserWeightMetricRecordToAnalytics("kg")
            SystemOfMeasurement.IMPERIAL -> sendUserWeightMetricRecordToAnalytics("lb")
            else -> {}
        }
    }

    private fun sendUserProfileTypeRecordToAnalytics(profileType: UserProfileType) {
        firebaseAnalytics.setUserProperty(
            FirebaseAnalyticsEventsName.USER_TYPE_EVENT.title,
            profileType.rawValue
        )
    }

    private fun sendUserGenderRecordToAnalytics(gender: UserGender) {
        firebaseAnalytics
            .setUserProperty(FirebaseAnalyticsEventsName.GENDER_EVENT.title,
                gender.rawValue
            )
    }

    /**
     * Conversion of the height to a centimetre string is left to the view model.
     */
    private fun sendUserHeightRecordToAnalytics(height: BigDecimal) {
        firebaseAnalytics
            .setUserProperty(FirebaseAnalyticsEventsName.USER_HEIGHT_EVENT.title,
                initialLoadViewModel.formatHeightToCentimetres(height))
    }

    /**
     * The current weight's value is converted to a kilogram string by the view model before it is
     * sent.
     */
    private fun sendUserWeightRecordToAnalytics(weight: BigDecimal) {
        firebaseAnalytics
            .setUserProperty(FirebaseAnalyticsEventsName.USER_WEIGHT_EVENT.title,
                initialLoadViewModel.formatWeightToKilograms(weight))
    }

    private fun sendMeanVelocityMetricRecordToAnalytics(mainVelocityMetric: MainVelocityMetric) {
        firebaseAnalytics
            .setUserProperty(FirebaseAnalyticsEventsName.MEAN_VELOCITY_METRIC_EVENT.title,
                mainVelocityMetric.rawValue)
    }

    private fun sendUserSportsRecordToAnalytics(selectedSports: List<UserSport>){
        // Only the first sport in the list is recorded. An empty list leaves the property unset.
        if (selectedSports.isNotEmpty()) {
            firebaseAnalytics
                .setUserProperty(FirebaseAnalyticsEventsName.USER_SPORTS_EVENT.title,
                    selectedSports.first().rawValue)
        }
    }

    /**
     * Receives only the two literals chosen in sendUserPropertiesInfo.
     */
    private fun sendUserWeightMetricRecordToAnalytics(weightString: String){
        firebaseAnalytics
            .setUserProperty(FirebaseAnalyticsEventsName.USER_UNITY_OF_WEIGHT.title,
                weightString)
    }
    //endregion

    // region Environment
    private fun environmentToast() {}
    // endregion

    companion object {
        /**
         * Log tag shared by the download-link warning and the login error debug line.
         */
        private const val TAG = "InitialLoadingScreen"
    }
}
