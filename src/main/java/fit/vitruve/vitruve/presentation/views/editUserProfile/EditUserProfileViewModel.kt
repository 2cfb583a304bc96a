/*
 * Backs the edit-profile screen by validating form input, converting and formatting body
 * measurements, and saving profile changes. Each form change is turned into one
 * EditUserProfileFormState and published through editUserFormState. updateUser first deletes or
 * uploads the profile picture, depending on the kind of image update. It then sends the user
 * update, carrying the uploaded picture path when it applies, and publishes both outcomes together
 * in one UpdateUserAndImageResult. setSelectedSystemOfMeasurement must run before any converting
 * or formatting call, because the lateinit system is read by those calls.
 */
package fit.vitruve.vitruve.presentation.views.editUserProfile

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.UpdateNullableValue
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateUserError
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.data.models.user.UserRegistrationType
import fit.vitruve.vitruve.data.utils.VitruveUserUtils
import fit.vitruve.vitruve.domain.models.errors.UploadUserProfilePictureError
import fit.vitruve.vitruve.domain.models.user.UpdateVitruveUserData
import fit.vitruve.vitruve.domain.useCases.filesStorage.deleteUserProfilePictureUseCase.DeleteUserProfilePictureUseCase
import fit.vitruve.vitruve.domain.useCases.filesStorage.getUserProfilePictureUseCase.GetUserProfilePictureUseCase
import fit.vitruve.vitruve.domain.useCases.filesStorage.uploadUserProfilePictureUseCase.UploadUserProfilePictureUseCase
import fit.vitruve.vitruve.domain.useCases.user.updateVitruveUserUseCase.UpdateVitruveUserUseCase
import fit.vitruve.vitruve.presentation.models.EditUserProfileFormState
import fit.vitruve.vitruve.presentation.models.IntValueRangeFieldValidationState
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.models.UpdateUserAndImageResult
import fit.vitruve.vitruve.presentation.models.UpdateUserResult
import fit.vitruve.vitruve.presentation.models.UploadUserProfilePictureResult
import fit.vitruve.vitruve.presentation.models.ValueRangeFieldValidationState
import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import fit.vitruve.vitruve.presentation.utils.dataValidator.DataValidator
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import java.math.BigDecimal
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditUserProfileViewModel(
    private val uploadUserProfilePictureUseCase: UploadUserProfilePictureUseCase,
    private val getUserProfilePictureUseCase: GetUserProfilePictureUseCase,
    private val updateVitruveUserUseCase: UpdateVitruveUserUseCase,
    private val deleteUserProfilePictureUseCase: DeleteUserProfilePictureUseCase,
    private val limits: TrainingConstants,
    private val dataValidator: DataValidator,
    private val localizedUnitConverter: LocalizedUnitConverter
) : ViewModel() {
    companion object {
        private const val TAG = "EditUserProfileVM"
    }

    /**
     * Reading this before setSelectedSystemOfMeasurement has assigned it throws
     * UninitializedPropertyAccessException, and that includes the reads made by convertAndFormat,
     * convertValue, formatGenericValue and formStateChanged.
     */
    private lateinit var selectedSystemOfMeasurement: SystemOfMeasurement

    /**
     * Looked up through getInjected on every access rather than stored, so each call to updateUser
     * reads the session as the injector holds it at that moment.
     */
    private val sessionData: SessionData
        get() = getInjected(SessionData::class)

    private val _editUserFormState = MutableLiveData<EditUserProfileFormState>()
    val editUserFormState: LiveData<EditUserProfileFormState> = _editUserFormState

    private val _updateUserAndImageResult = MutableLiveData<UpdateUserAndImageResult>()
    val updateUserAndImageResult: LiveData<UpdateUserAndImageResult> = _updateUserAndImageResult

    /**
     * Public and mutable, and it starts as NoNewValue, so until something assigns it, it describes
     * no change to the image.
     */
    var tempSelectedImageData: UpdateNullableValue<ByteArray> = UpdateNullableValue.NoNewValue()

    /**
     * Like sessionData, this is resolved on each access, so the conversion and formatting calls
     * always use the locale the injector currently provides.
     */
    private val locale: Locale
        get() = getInjected(Locale::class)

    /**
     * Converts the value using the injected locale and the stored system of measurement, not a
     * system passed in by the caller. formStateChanged relies on a non-null result when it formats
     * the limits.
     */
    fun convertAndFormat(
        unitWithValue: UnitWithValue,
        includeSymbol: Boolean,
        maximumFractionDigits: Int = 2,
        minimumFractionDigits: Int = 0,
        isGroupingUsed: Boolean = true
    ): String? {
        return localizedUnitConverter.convertValueAndFormat(
            unitWithValue,
            locale,
            selectedSystemOfMeasurement,
            includeSymbol,
            maximumFractionDigits,
            minimumFractionDigits,
            isGroupingUsed
        )
    }

    /**
     * A null result here is treated as invalid input by the height and body-weight checks in
     * formStateChanged.
     */
    fun convertValue(unitWithValue: UnitWithValue): BigDecimal? {
        return localizedUnitConverter.convertValue(
            unitWithValue,
            locale,
            selectedSystemOfMeasurement
        )
    }

    /**
     * Parses only the number for the current locale and applies no unit conversion, so the system
     * of measurement has no part in it.
     */
    fun parseValue(inputString: String): BigDecimal? {
        return localizedUnitConverter.parseValue(inputString, locale)
    }

    /**
     * The symbol is shown only when customSymbol is non-empty. With the default empty symbol, only
     * the formatted number is produced.
     */
    fun formatGenericValue(
        value: BigDecimal,
        customSymbol: String = String.empty,
        maximumFractionDigits: Int = 2,
        minimumFractionDigits: Int = 0,
        isGroupingUsed: Boolean = true
    ): String? {
        return localizedUnitConverter.formatValue(
            value,
            LocalizedUnitConverter.UnitToFormat.CUSTOM(customSymbol),
            locale,
            selectedSystemOfMeasurement,
            customSymbol.isNotEmpty(),
            maximumFractionDigits,
            minimumFractionDigits,
            isGroupingUsed
        )
    }

    fun selectedSystemOfMeasurement(): SystemOfMeasurement = selectedSystemOfMeasurement

    fun setSelectedSystemOfMeasurement(systemOfMeasurement: SystemOfMeasurement) {
        selectedSystemOfMeasurement = systemOfMeasurement
    }

    fun currentLanguage(): String = locale.language

    fun updateUser(
        previousImageProfilePath: String?,
        updateData: UpdateVitruveUserData,
        updateImageData: UpdateNullableValue<ByteArray>
    ) {
        // Runs on Main so that the final assignment to the LiveData value happens on the main
        // thread, which setValue requires.
        viewModelScope.launch(Dispatchers.Main) {
            // Stays null when no upload is attempted, which covers the Null branch and any other
            // kind of update. Later, null means the user update is sent exactly as given.
            var uploadResult: UploadUserProfilePictureResult? = null

            when (updateImageData) {
                is UpdateNullableValue.Null -> {
                    // Deletes the picture only when there was a previous path. A deletion failure
                    // is logged but does not appear in the published result.
                    previousImageProfilePath?.let { imagePath ->
                        try {
                            deleteUserProfilePictureUseCase.execute(imagePath)
                        } catch (e: CancellationException) {
                            // Rethrown so that coroutine cancellation still propagates instead of
                            // being swallowed by the catch-all Throwable clause below.
                            throw e
                        } catch (e: Throwable) {
                            Firebase.crashlytics.recordException(e)
                            Log.d(TAG, e.message ?: "")
                        }
                    }
                }
                is UpdateNullableValue.Value -> {
                    try {
                        val uploadedImage = uploadUserProfilePictureUseCase.execute(
                            image = updateImageData.value,
                            userId = sessionData.user.id
                        )
                        uploadResult = UploadUserProfilePictureResult.Success(
                            uploadedImage
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        Firebase.crashlytics.recordException(e)
                        Log.d(TAG, e.message ?: "")
                        // UploadUserProfilePictureError maps to UploadError and any other failure
                        // maps to OtherError, each with its own message resource. The user update
                        // still runs afterwards.
                        uploadResult = when (e) {
                            is UploadUserProfilePictureError ->
                                UploadUserProfilePictureResult.UploadError(
                                    R.string.vitruve_upload_image_error
                                )
                            else ->
                                UploadUserProfilePictureResult.OtherError(
                                    R.string.vitruve_upload_image_error_unknown
                                )
                        }
                    }
                }
                else -> {
                }
            }

            // Any failure is turned into an UpdateUserResult, so the combined result below is
            // published whether the update succeeds or fails.
            val updateUserResult: UpdateUserResult = try {
                val updatedUser = updateVitruveUserUseCase.execute(
                    token = sessionData.token,
                    uid = sessionData.uid,
                    updateData = when (uploadResult) {
                        // No upload was attempted, so the update data passes through unchanged.
                        null -> updateData
                        else -> {
                            val defaultImagePath =
                                VitruveUserUtils.defaultProfilePicturePath(sessionData.user.id)
                            // When the previous picture path matches the default path for this
                            // user, with or without a leading slash, the data is sent unchanged
                            // and the uploaded path is not added. For example, if the default path
                            // were p, both "p" and "/p" take this branch.
                            if (previousImageProfilePath != null && (previousImageProfilePath == defaultImagePath || previousImageProfilePath == "/$defaultImagePath"))
                                updateData
                            else if (uploadResult is UploadUserProfilePictureResult.Success)
                                updateData.copy(
                                    profilePicturePath = UpdateNullableValue.Value(
                                        (uploadResult as UploadUserProfilePictureResult.Success).uploadedImage.path
                                    )
                                )
                            else
                                updateData
                        }
                    }
                )
                UpdateUserResult.Success(
                    updatedUser
                )
            } catch (e: CancellationException) {
                // Same cancellation rule as in the image branches: the coroutine must be able to
                // stop here without being reported as an update error.
                throw e
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                Log.d(TAG, e.message ?: "")
                // NoUpdateData is reported as a success with a null user rather than as an error.
                // It must stay ahead of the broader UpdateUserError case, because the first
                // matching branch wins. Authentication errors and each kind of network error get
                // their own result type, and anything else becomes the unknown-error message.
                when (e) {
                    is UpdateUserError.NoUpdateData -> UpdateUserResult.Success(null)
                    is UpdateUserError ->
                        UpdateUserResult.UpdateUserError(
                            R.string.vitruve_update_user_error
                        )
                    is AuthenticationError ->
                        UpdateUserResult.AuthenticationError(
                            R.string.vitruve_authentication_error
                        )
                    is NetworkServiceError.Failure ->
                        UpdateUserResult.UnknownNetworkError(
                            R.string.vitruve_network_error
                        )
                    is NetworkServiceError.ConnectionError ->
                        UpdateUserResult.ConnectionError(
                            R.string.vitruve_internet_connection_error
                        )
                    is NetworkServiceError.InvalidResponse ->
                        UpdateUserResult.InvalidResponse(
                            R.string.vitruve_error_invalid_response
                        )
                    else ->
                        UpdateUserResult.UpdateUserError(
                            R.string.vitruve_update_user_error_unknown
                        )
                }
            }

            // Published once, after both steps have finished, so observers see the image outcome
            // and the user outcome together. The image outcome is null when no upload happened.
            _updateUserAndImageResult.value = UpdateUserAndImageResult(
                updatedUserResult = updateUserResult,
                uploadedUserProfilePictureResult = uploadResult
            )
        }
    }

    /**
     * Hands the view the storage reference for a picture path through the get-picture use case.
     */
    fun userProfileImageReference(path: String): StorageReference =
        getUserProfilePictureUseCase.imageReference(path)

    fun formStateChanged(
        name: String?,
        lastName: String?,
        systemOfMeasurement: SystemOfMeasurement,
        heightInUserPreferredSystemOfMeasurement: String?,
        bodyWeightInUserPreferredSystemOfMeasurement: String?,
        registrationType: UserRegistrationType
    ) {
        // Every field is re-validated on each call, and the whole state is replaced in a single
        // assignment.
        _editUserFormState.value = EditUserProfileFormState(

            nameValidationState = if (name.isNullOrEmpty() || name.length < 2)
                if (registrationType == UserRegistrationType.APPLE)
                    IntValueRangeFieldValidationState.Valid
                else
                    IntValueRangeFieldValidationState.ValueError(
                        R.string.vitruve_name_validation_error,
                        2,
                        50
                    )
            else if (dataValidator.validateName(name))
                IntValueRangeFieldValidationState.Valid
            else
                IntValueRangeFieldValidationState.ValueError(
                    R.string.vitruve_name_validation_error,
                    2,
                    50
                ),

            lastNameValidationState = if (lastName.isNullOrEmpty())
                IntValueRangeFieldValidationState.Valid
            else if (dataValidator.validateName(lastName))
                IntValueRangeFieldValidationState.Valid
            else
                IntValueRangeFieldValidationState.ValueError(
                    R.string.vitruve_name_validation_error,
                    2,
                    50
                ),

            heightValidationState = if (heightInUserPreferredSystemOfMeasurement.isNullOrEmpty())
                ValueRangeFieldValidationState.ValueError(
                    R.string.vitruve_height_validation_error,
                    convertAndFormat(
                        UnitWithValue.SILength(limits.MIN_PERSON_HEIGHT_IN_CM),
                        false
                    )!!,
                    convertAndFormat(
                        UnitWithValue.SILength(limits.MAX_PERSON_HEIGHT_IN_CM),
                        false
                    )!!,
                    when (systemOfMeasurement) {
                        SystemOfMeasurement.METRIC -> "cm"
                        SystemOfMeasurement.IMPERIAL -> "ft"
                    }
                )
            else {
                // The input is converted through convertValue before validateAthleteHeight checks
                // it. If the conversion yields null, the field reports the error.
                val height = convertValue(UnitWithValue.InputLength(
                    heightInUserPreferredSystemOfMeasurement
                ))
                if (height != null && dataValidator.validateAthleteHeight(height))
                    ValueRangeFieldValidationState.Valid
                else
                    ValueRangeFieldValidationState.ValueError(
                        R.string.vitruve_height_validation_error,
                        convertAndFormat(
                            UnitWithValue.SILength(limits.MIN_PERSON_HEIGHT_IN_CM),
                            false
                        )!!,
                        convertAndFormat(
                            UnitWithValue.SILength(limits.MAX_PERSON_HEIGHT_IN_CM),
                            false
                        )!!,
                        when (systemOfMeasurement) {
                            SystemOfMeasurement.METRIC -> "cm"
                            SystemOfMeasurement.IMPERIAL -> "ft"
                        }
                    )
            },

            bodyWeightValidationState = if (bodyWeightInUserPreferredSystemOfMeasurement.isNullOrEmpty())
                ValueRangeFieldValidationState.ValueError(
                    R.string.vitruve_vitruve_body_weight_validation_error,
                    convertAndFormat(
                        UnitWithValue.SIWeight(limits.MIN_BODY_WEIGHT_IN_KG),
                        false
                    )!!,
                    convertAndFormat(
                        UnitWithValue.SIWeight(limits.MAX_BODY_WEIGHT_IN_KG),
                        false
                    )!!,
                    when (systemOfMeasurement) {
                        SystemOfMeasurement.METRIC -> "kg"
                        SystemOfMeasurement.IMPERIAL -> "lb"
                    }
                )
            else {
                // The converted weight must be non-null and pass validateAthleteBodyWeight to be
                // Valid.
                val bodyWeight = convertValue(UnitWithValue.InputWeight(
                    bodyWeightInUserPreferredSystemOfMeasurement
                ))
                if (bodyWeight != null && dataValidator.validateAthleteBodyWeight(bodyWeight))
                    ValueRangeFieldValidationState.Valid
                else
                    ValueRangeFieldValidationState.ValueError(
                        R.string.vitruve_vitruve_body_weight_validation_error,
                        convertAndFormat(
                            UnitWithValue.SIWeight(limits.MIN_BODY_WEIGHT_IN_KG),
                            false
                        )!!,
                        convertAndFormat(
                            UnitWithValue.SIWeight(limits.MAX_BODY_WEIGHT_IN_KG),
                            false
                        )!!,
                        when (systemOfMeasurement) {
                            SystemOfMeasurement.METRIC -> "kg"
                            SystemOfMeasurement.IMPERIAL -> "lb"
                        }
                    )
            }
        )
    }

    /**
     * Always formats as metric length with the device default locale. It ignores both the injected
     * locale and the selected system.
     */
    fun formatHeightToCentimetres(value: BigDecimal): String? {
        return localizedUnitConverter.formatValue(
            value, LocalizedUnitConverter.UnitToFormat.LENGTH, Locale.getDefault(), SystemOfMeasurement.METRIC, false,
        )
    }

    /**
     * Like formatHeightToCentimetres, this always uses metric and Locale.getDefault(), whatever
     * system the user selected.
     */
    fun formatWeightToKilograms(value: BigDecimal): String? {
        return localizedUnitConverter.formatValue(
            value, LocalizedUnitConverter.UnitToFormat.WEIGHT, Locale.getDefault(), SystemOfMeasurement.METRIC, false
        )
    }
}
