/*
 * Runs the start-up work of the initial loading screen: it sets the Firebase Auth language from
 * the injected locale, fetches remote configuration and attempts an automatic login, and it also
 * offers two metric formatting helpers. The fetch and the login each launch a coroutine on the
 * main dispatcher in viewModelScope. Each publishes either a Success or an Error through its own
 * LiveData for the screen to observe. Exceptions are mapped to string resource ids, so observers
 * get messages to show rather than exceptions. The three calls share no state with one another,
 * and nothing in this class orders them.
 */
package fit.vitruve.vitruve.presentation.views.initialLoadingScreen

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.domain.models.RemoteConfigError
import fit.vitruve.vitruve.domain.models.VitruveRemoteConfig
import fit.vitruve.vitruve.domain.models.errors.AutomaticLoginAttemptError
import fit.vitruve.vitruve.domain.useCases.remoteConfig.RemoteConfigUseCase
import fit.vitruve.vitruve.domain.useCases.userAuthentication.automaticLoginAttemptUseCase.AutomaticLoginAttemptUseCase
import fit.vitruve.vitruve.domain.useCases.userAuthentication.automaticLoginAttemptUseCase.SessionDataInfo
import fit.vitruve.vitruve.domain.useCases.userAuthentication.setCurrentFirebaseAuthLanguageUseCase.SetCurrentFirebaseAuthLanguageUseCase
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import java.math.BigDecimal
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InitialLoadingScreenViewModel(
    private val setCurrentFirebaseAuthLanguageUseCase: SetCurrentFirebaseAuthLanguageUseCase,
    private val automaticLoginAttemptUseCase: AutomaticLoginAttemptUseCase,
    private val remoteConfigUseCase: RemoteConfigUseCase,
    private val localizedUnitConverter: LocalizedUnitConverter
) : ViewModel() {

    /**
     * A getter rather than a stored value: each read asks the injector for the Locale again
     * instead of caching the first one.
     */
    private val _localeData get() = getInjected<Locale>()

    private val _loginAttemptResult = MutableLiveData<ResultWithError<SessionDataInfo, Int>>()
    val loginAttemptResult: MutableLiveData<ResultWithError<SessionDataInfo, Int>> = _loginAttemptResult

    private val _remoteConfigResult =
        MutableLiveData<ResultWithError<VitruveRemoteConfig, Pair<Int, String?>>>()
    val remoteConfigResult: MutableLiveData<ResultWithError<VitruveRemoteConfig, Pair<Int, String?>>> = _remoteConfigResult

    /**
     * Runs on the caller's thread and returns nothing, so a caller cannot tell whether the
     * language was actually set.
     */
    fun setCurrentFirebaseAuthLanguage() {
        try {
            setCurrentFirebaseAuthLanguageUseCase.execute(_localeData)
        } catch (ex: Throwable) {
            // failures are ignored
        }
    }

    fun fetchRemoteConfig() {
        // Being in viewModelScope, the fetch is cancelled when the view model is cleared;
        // assigning value directly is allowed because the coroutine runs on the main dispatcher.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                _remoteConfigResult.value =
                    ResultWithError.Success(successValue = remoteConfigUseCase.execute())
            } catch (ex: CancellationException) {
                // Rethrown so that cancellation ends the coroutine normally instead of being
                // published as a remote config error.
                throw ex
            } catch (ex: Throwable) {
                // Every failure other than cancellation is recorded in Crashlytics before it is
                // mapped, unlike the login path, which only logs.
                Firebase.crashlytics.recordException(ex)
                Log.e(TAG, ex.message ?: "error")

                // The pair holds a string resource id and an optional detail text. For example, an
                // InvalidConfig whose message is null becomes (vitruve_error_with_message,
                // "Invalid config!"), while NoInternet carries a null detail.
                val error: Pair<Int, String?> = when (ex) {
                    is RemoteConfigError.NoInternet -> Pair(
                        R.string.vitruve_internet_connection_error,
                        null
                    )
                    is RemoteConfigError.InvalidConfig -> Pair(
                        R.string.vitruve_error_with_message,
                        ex.message ?: "Invalid config!"
                    )
                    is RemoteConfigError.InternalError -> Pair(
                        R.string.vitruve_error,
                        "Internal remote config error"
                    )
                    else -> Pair(R.string.vitruve_error, "Unknown error")
                }
                _remoteConfigResult.value = ResultWithError.Error(errorValue = error)
            }
        }
    }

    /**
     * The device id goes straight to the login use case. A Success carries the SessionDataInfo,
     * while an Error carries only a string resource id and no exception detail.
     */
    fun tryLoginCurrentUser(deviceId: String) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val sessionDataInfo = automaticLoginAttemptUseCase.execute(deviceId = deviceId)
                _loginAttemptResult.value = ResultWithError.Success(successValue = sessionDataInfo)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                Log.i(TAG, ex.message ?: "")
                // Only the four AutomaticLoginAttemptError subtypes named here get their own
                // message; any other exception, such as an IllegalStateException, falls back to
                // vitruve_login_error.
                val error: Int = when (ex) {
                    is AutomaticLoginAttemptError.LoginCurrentUserError -> R.string.vitruve_automatic_login_no_logged_user
                    is AutomaticLoginAttemptError.AuthenticationError -> R.string.vitruve_authentication_error
                    is AutomaticLoginAttemptError.NetworkServiceError -> R.string.vitruve_network_error
                    is AutomaticLoginAttemptError.VitruveUserMapperError -> R.string.vitruve_fetch_user_error_invalid_data
                    else -> R.string.vitruve_login_error
                }
                _loginAttemptResult.value = ResultWithError.Error(errorValue = error)
            }
        }
    }

    /**
     * Takes [value], formats it according to [LocalizedUnitConverter.UnitToFormat.LENGTH] and [SystemOfMeasurement.METRIC]
     *
     * @param value contains value which will be formatted to [LocalizedUnitConverter.UnitToFormat.LENGTH] and [SystemOfMeasurement.METRIC]
     *
     * @return [value] parameter formatted to [LocalizedUnitConverter.UnitToFormat.LENGTH] and [SystemOfMeasurement.METRIC]
     */
    fun formatHeightToCentimetres(value: BigDecimal): String {
        // Uses the device default locale rather than _localeData, and the system of measurement is
        // always METRIC whatever the user prefers; the trailing false is passed positionally.
        return localizedUnitConverter.formatValue(
            value = value,
            unitToFormat = LocalizedUnitConverter.UnitToFormat.LENGTH,
            locale = Locale.getDefault(),
            systemOfMeasurement = SystemOfMeasurement.METRIC,
            false
        )
    }

    /**
     * Takes [value], formats it according to [LocalizedUnitConverter.UnitToFormat.WEIGHT] and [SystemOfMeasurement.METRIC]
     *
     * @param value contains value which will be formatted to [LocalizedUnitConverter.UnitToFormat.WEIGHT] and [SystemOfMeasurement.METRIC]
     *
     * @return [value] parameter formatted to [LocalizedUnitConverter.UnitToFormat.WEIGHT] and [SystemOfMeasurement.METRIC]
     */
    fun formatWeightToKilograms(value: BigDecimal): String {
        // Same call as the height helper except for the WEIGHT unit, so changing one without the
        // other makes the two helpers format differently.
        return localizedUnitConverter.formatValue(
            value = value,
            unitToFormat = LocalizedUnitConverter.UnitToFormat.WEIGHT,
            locale = Locale.getDefault(),
            systemOfMeasurement = SystemOfMeasurement.METRIC,
            false
        )
    }

    companion object {
        /**
         * Log tag shared by the remote config and login failure paths.
         */
        private const val TAG = "InitialLoadingScreenVM"
    }
}
