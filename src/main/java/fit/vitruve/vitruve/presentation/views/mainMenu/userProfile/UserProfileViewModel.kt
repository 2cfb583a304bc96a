/*
 * Gives the user-profile screen its actions by handing each one to an injected use case or helper:
 * reading the locale language, clearing or filling the disk cache, signing out, building
 * profile-picture storage references, encoding athlete IDs and disconnecting Bluetooth encoders.
 * The view model keeps no state of its own. Logout is the only step that runs in sequence: on a
 * main-thread coroutine it builds a Google sign-in client from the app's web client ID, then signs
 * out, then calls the caller's callback.
 */
package fit.vitruve.vitruve.presentation.views.mainMenu.userProfile

import android.content.Context

import androidx.lifecycle.viewModelScope

import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.storage.StorageReference

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.domain.bluetooth.BluetoothEncoderManager
import fit.vitruve.vitruve.domain.bluetooth.DefaultBluetoothEncoderManager
import fit.vitruve.vitruve.domain.models.user.User
import fit.vitruve.vitruve.domain.useCases.filesStorage.getUserProfilePictureUseCase.GetUserProfilePictureUseCase
import fit.vitruve.vitruve.domain.useCases.userAuthentication.logOutUseCase.LogOutUseCase
import fit.vitruve.vitruve.domain.useCases.userAuthentication.login.googleSignInUseCase.GoogleSignInUseCase
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import fit.vitruve.vitruve.presentation.utils.AthleteIDCoder
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UserProfileViewModel(
    internal val googleSignInUseCase: GoogleSignInUseCase,
    internal val logOutUseCase: LogOutUseCase,
    private val getUserProfilePictureUseCase : GetUserProfilePictureUseCase,
    private val athleteIDCoder: AthleteIDCoder,
    private val cacheDataManager : CacheDataManager,
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveViewModel(localizedUnitConverter) {
    companion object {
        private const val TAG = "UserProfileVM"
    }

    /**
     * Fetched anew from the shared manager on every access rather than held, and nullable when no
     * instance is available.
     */
    private val bluetoothEncoderManager: BluetoothEncoderManager?
        get() = DefaultBluetoothEncoderManager.getInstance()

    fun currentLanguage(): String {
        return locale.language
    }

    fun clearCache() {
        cacheDataManager.cleanAllDataFromDisk()
    }

    fun setUserFromDiskFor(uid : String, user : User) {
        cacheDataManager.setUserFromDiskFor(uid, user)
    }


    /**
     * The callback runs only after logOutUseCase.execute returns; if viewModelScope is cancelled
     * before the coroutine starts, neither the sign-out nor the callback happens.
     */
    fun logOut(context: Context, callback: () -> Unit) {
        viewModelScope.launch(Dispatchers.Main) {
            val webClientId : String = ResourcesCompat(context).getString(R.string.default_web_client_id)
            val googleSignInClient : GoogleSignInClient = googleSignInUseCase.buildClient(webClientId, context)
            logOutUseCase.execute(googleSignInClient)
            callback()
        }
    }

    fun userProfileImageReference(path : String ) : StorageReference {
        return getUserProfilePictureUseCase.imageReference(path)
    }

    fun encodedId(originalId: String): String {
        return athleteIDCoder.encode(originalId)
    }

    fun disconnectEncoders() {
        // The safe call makes this a no-op when no encoder manager instance exists.
        bluetoothEncoderManager?.disconnectEncoders()
    }
}
