/*
 * Loads exercise icons page by page through GetIconsUseCase and publishes each page, or a string
 * resource id describing the failure, through iconsLiveData. startExerciseIcons resets everything:
 * it makes a fresh LiveData, cancels the use case's running task, reloads it and fetches the first
 * page with reload set to true. Later getIcons calls default to reload false and fetch the
 * following pages. Work runs in viewModelScope on the main dispatcher, so results are assigned
 * directly to value.
 */
package fit.vitruve.vitruve.presentation.views.createExercise.selectIcon

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.domain.models.errors.VitruveUserExerciseMapperError
import fit.vitruve.vitruve.domain.useCases.exercise.getIcons.GetIconsUseCase
import fit.vitruve.vitruve.presentation.models.ExerciseIconInfo
import fit.vitruve.vitruve.presentation.models.VitruveTag
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SelectExerciseIconViewModel(
    private val getIconsUseCase: GetIconsUseCase,
    //pass your context locale unit converter
    localizedUnitConverter: LocalizedUnitConverter,

    ) : VitruveViewModel(localizedUnitConverter) {

    private val selectedTags = MutableLiveData<List<VitruveTag>>()

    private var _imageIconSelected = MutableLiveData<ExerciseIconInfo>()

    val imageIconSelected: LiveData<ExerciseIconInfo>
        get() = _imageIconSelected

    /**
     * Holds either the icons of one page or an Int string resource id for the error.
     */
    private var _iconsLiveData =
        MutableLiveData<ResultWithError<List<ExerciseIconInfo>, Int>>()

    val iconsLiveData: LiveData<ResultWithError<List<ExerciseIconInfo>, Int>>
        get() = _iconsLiveData

    val data = MutableLiveData<ExerciseIconInfo>()

    /**
     *
     * Fetch data form the domain and convert it to presentation data then notify the view
     *
     * */

    fun startExerciseIcons() {
        // A new instance means observers attached afterwards never receive a result from an
        // earlier session.
        _iconsLiveData = MutableLiveData()
        // The running task is cancelled before reload so the use case is reset only after the old
        // request has stopped.
        getIconsUseCase.cancelTask()
        getIconsUseCase.reload()
        getIcons(true)
    }

    //get icons from the domain
    fun getIcons(
        reload: Boolean = false
    ) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                getIconsUseCase.getNextIconsPage(
                    token = sessionData.token, reload = reload,
                ).let {
                    _iconsLiveData.value = ResultWithError.Success(
                        successValue = it,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Every other failure is recorded and logged before being mapped to a message.
                Firebase.crashlytics.recordException(e)
                Log.e(
                    "TrainingHistoryVM", e.message ?: ""
                )
                _iconsLiveData.value = ResultWithError.Error(
                    errorValue = when (e) {
                        is NetworkServiceError.InvalidResponse ->
                            R.string.vitruve_error_invalid_response

                        is NetworkServiceError.Failure ->
                            R.string.vitruve_network_error

                        is NetworkServiceError.ConnectionError ->
                            R.string.vitruve_internet_connection_error

                        is AuthenticationError ->
                            R.string.vitruve_authentication_error

                        is VitruveUserExerciseMapperError ->
                            R.string.vitruve_error_in_the_response

                        else ->
                            R.string.vitruve_error
                    }
                )
            }
        }

    }


    companion object {
        const val TAG = "SelectExerciseIconViewModel"
    }
}
