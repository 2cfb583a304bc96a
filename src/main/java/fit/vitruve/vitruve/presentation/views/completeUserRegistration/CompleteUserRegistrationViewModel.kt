/*
 * Drives the complete-registration form. Each field-changed method validates one input and posts a
 * validation state to its own LiveData. completeRegistration converts height and weight from the
 * user's chosen system, registers the user and posts either a success or an error result. setInfo
 * must be called first, because completeRegistration, updateUser, fetchCurrentUser and the
 * empty-name branch of nameStateChanged all read the lateinit login data or registration type.
 * Every coroutine runs on the main dispatcher so results can be assigned straight to LiveData, and
 * each one rethrows CancellationException while turning other failures into result objects or a
 * null value.
 */
package fit.vitruve.vitruve.presentation.views.completeUserRegistration

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.errors.AuthenticationError
import fit.vitruve.vitruve.data.models.errors.CreateUserError
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.errors.UpdateUserError
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.data.models.user.UserGender
import fit.vitruve.vitruve.data.models.user.UserProfileType
import fit.vitruve.vitruve.data.models.user.UserRegistrationType
import fit.vitruve.vitruve.data.models.user.UserSport
import fit.vitruve.vitruve.domain.models.errors.VitruveUserMapperError
import fit.vitruve.vitruve.domain.models.user.NewUserData
import fit.vitruve.vitruve.domain.models.user.UpdateVitruveUserData
import fit.vitruve.vitruve.domain.models.user.User
import fit.vitruve.vitruve.domain.models.user.UserDataFromInvite
import fit.vitruve.vitruve.domain.models.user.UserLoginData
import fit.vitruve.vitruve.domain.useCases.user.getUserDataUseCase.GetUserDataUseCase
import fit.vitruve.vitruve.domain.useCases.user.registerNewVitruveUserUseCase.RegisterNewVitruveUserUseCase
import fit.vitruve.vitruve.domain.useCases.user.updateVitruveUserUseCase.UpdateVitruveUserUseCase
import fit.vitruve.vitruve.domain.useCases.userAuthentication.automaticLoginAttemptUseCase.SessionDataInfo
import fit.vitruve.vitruve.presentation.models.IntValueRangeFieldValidationState
import fit.vitruve.vitruve.presentation.models.UpdateUserResult
import fit.vitruve.vitruve.presentation.models.ValueRangeFieldValidationState
import fit.vitruve.vitruve.presentation.models.completeRegistration.CompleteRegistrationFieldValidationState
import fit.vitruve.vitruve.presentation.models.completeRegistration.CompleteRegistrationResult
import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import fit.vitruve.vitruve.presentation.utils.dataValidator.DataValidator
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue

import java.math.BigDecimal
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The converter and validator are shared by the live field checks and the final submit, so height
 * and weight text is converted the same way in heightStateChanged, bodyWeightStateChanged and
 * completeRegistration.
 */
class CompleteUserRegistrationViewModel(
    private val registerNewVitruveUserUseCase: RegisterNewVitruveUserUseCase,
    private val localizedUnitConverter: LocalizedUnitConverter,
    private val getCurrentUserUseCase: GetUserDataUseCase,
    private val limits: TrainingConstants,
    private val dataValidator: DataValidator,
    private val updateVitruveUserUseCase: UpdateVitruveUserUseCase
) : ViewModel() {

    /**
     * Each private mutable field is written only from this class; the view observes the read-only
     * LiveData paired with it.
     */
    private val _nameFormState = MutableLiveData<IntValueRangeFieldValidationState>()
    val nameFormState: LiveData<IntValueRangeFieldValidationState> = _nameFormState

    private val _systemOfMeasurementFormState =
        MutableLiveData<CompleteRegistrationFieldValidationState>()
    val systemOfMeasurementFormState: LiveData<CompleteRegistrationFieldValidationState> =
        _systemOfMeasurementFormState

    /**
     * Height and weight use a state whose error carries formatted bounds and a unit string, unlike
     * the picker states.
     */
    private val _heightFormState = MutableLiveData<ValueRangeFieldValidationState>()
    val heightFormState: LiveData<ValueRangeFieldValidationState> = _heightFormState

    private val _bodyWeightFormState = MutableLiveData<ValueRangeFieldValidationState>()
    val bodyWeightFormState: LiveData<ValueRangeFieldValidationState> = _bodyWeightFormState

    private val _profileTypeFormState =
        MutableLiveData<CompleteRegistrationFieldValidationState>()
    val profileTypeFormState: LiveData<CompleteRegistrationFieldValidationState> =
        _profileTypeFormState

    private val _genderFormState = MutableLiveData<CompleteRegistrationFieldValidationState>()
    val genderFormState: LiveData<CompleteRegistrationFieldValidationState> = _genderFormState

    private val _sportFormState = MutableLiveData<CompleteRegistrationFieldValidationState>()
    val sportFormState: LiveData<CompleteRegistrationFieldValidationState> = _sportFormState

    /**
     * Written only by completeRegistration, once per call, with Success or one of the mapped error
     * results.
     */
    private val _registrationResult = MutableLiveData<CompleteRegistrationResult>()
    val registrationResult: LiveData<CompleteRegistrationResult> = _registrationResult

    /**
     * Written only by updateUser; a Success here may carry a null user.
     */
    private val _updateUser = MutableLiveData<UpdateUserResult>()
    val updateUser: LiveData<UpdateUserResult> = _updateUser

    /**
     * Holds the fetched user data, or null after a failed fetch.
     */
    private val _fetchUserResult = MutableLiveData<UserDataFromInvite>()
    val fetchUserResult: LiveData<UserDataFromInvite> = _fetchUserResult

    companion object {
        private const val TAG = "RegistrationVM"
    }

    // Resolved from the DI container on every access
    private val locale: Locale
        get() = getInjected(Locale::class)

    /**
     * Set only by setInfo; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var userLoginData: UserLoginData

    /**
     * Also set only by setInfo; nameStateChanged reads it whenever the name is null or empty, and
     * nothing there catches the exception if setInfo has not run.
     */
    private lateinit var registrationType: UserRegistrationType

    /**
     * Returns the language code of the injected locale, which is looked up again on each call.
     */
    fun currentLanguage(): String {
        return locale.language
    }

    /**
     * Calling again overwrites both values, and later submits, updates and fetches use the newest
     * pair.
     */
    fun setInfo(userLoginData: UserLoginData, registrationType: UserRegistrationType) {
        this.userLoginData = userLoginData
        this.registrationType = registrationType
    }

    /**
     * Height and weight arrive as raw text in the user's chosen system; unlike the field-changed
     * methods, the picker values here are non-null.
     */
    fun completeRegistration(
        name: String,
        systemOfMeasurement: SystemOfMeasurement,
        heightInUserPreferredSystemOfMeasurement: String,
        bodyWeightInUserPreferredSystemOfMeasurement: String,
        profileType: UserProfileType,
        gender: UserGender,
        sport: UserSport
    ) {
        // Running on Main lets results be assigned with value rather than postValue.
        viewModelScope.launch(Dispatchers.Main) {
            try {
                // If conversion returns null, the non-null assertion throws NullPointerException.
                // The catch below maps that to OtherError with R.string.vitruve_login_error.
                val formula = localizedUnitConverter.convertValue(
                    UnitWithValue.InputLength(heightInUserPreferredSystemOfMeasurement),
                    locale,
                    systemOfMeasurement
                )!!

                val weightValue = localizedUnitConverter.convertValue(
                    UnitWithValue.InputWeight(bodyWeightInUserPreferredSystemOfMeasurement),
                    locale,
                    systemOfMeasurement
                )!!

                // Arguments are positional, so their order has to follow the NewUserData
                // constructor's parameters.
                val newUserData = NewUserData(
                    name,
                    gender,
                    formula,
                    userLoginData.email,
                    sport,
                    weightValue,
                    systemOfMeasurement,
                    profileType,
                    registrationType
                )
                // Authenticates with the token from setInfo; the user it returns, not the form
                // values, goes into the session data.
                val newUser = registerNewVitruveUserUseCase.execute(
                    userLoginData.token,
                    newUserData
                )
                // Combines the login data from setInfo with the newly registered user and the
                // registration type, and is handed to the view inside Success.
                val sessionDataInfo = SessionDataInfo(
                    uid = userLoginData.uid,
                    currentEmail = userLoginData.email,
                    user = newUser,
                    token = userLoginData.token,
                    registrationType = registrationType
                )
                Log.d(
                    "login",
                    "$sessionDataInfo"
                )
                _registrationResult.value = CompleteRegistrationResult.Success(sessionDataInfo)
            } catch (exception: CancellationException) {
                // Rethrowing keeps coroutine cancellation, for example when viewModelScope is
                // cleared, from being recorded and shown as a registration error.
                throw exception
            } catch (exception: Throwable) {
                // Every non-cancellation failure is recorded before it is translated, including
                // expected ones such as connection errors.
                Firebase.crashlytics.recordException(exception)
                Log.e("REGISTRATION", exception.message ?: "")
                // Branches are checked top to bottom and the first match wins. An
                // AuthenticationError that is not Unauthorized, or the NullPointerException from a
                // failed conversion, reaches else and yields OtherError.
                val result = when (exception) {
                    is VitruveUserMapperError.UserIsNotAnAthlete -> CompleteRegistrationResult.InvalidUserData(
                        R.string.vitruve_fetch_user_error_not_athlete
                    )
                    is VitruveUserMapperError.FieldError -> {
                        // Both field-name lists are logged, joined with commas, while the user
                        // sees only a generic invalid-data message.
                        Log.e("login",
                            "Empty array field error: ${exception.emptyArrayFieldNames.joinToString(", ")}"
                        )
                        Log.e("login",
                            "Missing value field error: ${exception.missingValueFieldNames.joinToString(", ")}"
                        )
                        CompleteRegistrationResult.InvalidUserData(
                            R.string.vitruve_complete_registration_error_invalid_fetch_user
                        )
                    }
                    is NetworkServiceError.Failure -> CompleteRegistrationResult.UnknownNetworkError(
                        R.string.vitruve_network_error
                    )
                    is NetworkServiceError.InvalidResponse -> CompleteRegistrationResult.InvalidResponse(
                        R.string.vitruve_error_invalid_response
                    )
                    is NetworkServiceError.ConnectionError -> CompleteRegistrationResult.ConnectionError(
                        R.string.vitruve_internet_connection_error
                    )
                    is AuthenticationError.Unauthorized -> CompleteRegistrationResult.AuthenticationError(
                        R.string.vitruve_authentication_error
                    )
                    is CreateUserError -> CompleteRegistrationResult.CreateUserError(
                        R.string.vitruve_complete_registration_error_invalid_data
                    )
                    else -> CompleteRegistrationResult.OtherError(
                        R.string.vitruve_login_error
                    )
                }
                // Errors go through the same LiveData as Success, so observers tell them apart by
                // the result subtype.
                _registrationResult.value = result
            }
        }
    }

    /**
     * A null or empty name counts as Valid only for the APPLE registration type. Any other type,
     * and any non-empty name the validator rejects, gets ValueError with the same message and the
     * arguments 2 and 50.
     */
    fun nameStateChanged(name: String?) {
        when {
            name.isNullOrEmpty() -> {
                when (registrationType) {
                    UserRegistrationType.APPLE -> {
                        _nameFormState.value = IntValueRangeFieldValidationState.Valid
                    }
                    else -> {
                        _nameFormState.value = IntValueRangeFieldValidationState.ValueError(
                            R.string.vitruve_name_validation_error,
                            2,
                            50
                        )
                    }
                }
            }
            // This branch is reached only with a non-empty name. The also blocks do the posting,
            // and the value of the when is discarded, so each branch has to assign the LiveData
            // itself.
            dataValidator.validateName(name) -> IntValueRangeFieldValidationState.Valid.also {
                _nameFormState.value = it
            }
            else -> IntValueRangeFieldValidationState.ValueError(
                R.string.vitruve_name_validation_error,
                2,
                50
            ).also {
                _nameFormState.value = it
            }
        }
    }

    /**
     * Picker fields check only presence: null posts the required-picker error, and any value posts
     * Valid.
     */
    fun systemOfMeasurementStateChanged(systemOfMeasurement: SystemOfMeasurement?) {
        _systemOfMeasurementFormState.value = when (systemOfMeasurement) {
            null -> CompleteRegistrationFieldValidationState.Error(R.string.vitruve_required_picker_field_validation_error)
            else -> CompleteRegistrationFieldValidationState.Valid
        }
    }

    fun heightStateChanged(
        systemOfMeasurement: SystemOfMeasurement?,
        heightInUserPreferredSystemOfMeasurement: String?
    ) {
        // With no system chosen, the text is not examined at all, because the bounds and units
        // depend on the system.
        _heightFormState.value = when (systemOfMeasurement) {
            null -> ValueRangeFieldValidationState.Error(R.string.vitruve_missing_system_of_measurement)
            else -> {
                // The lazy delegate means the two bound conversions run only when the input is
                // missing or invalid, and at most once per call even though two branches refer to
                // it.
                val heightError by lazy {
                    // Bounds are kept in centimetres and converted into the chosen system for
                    // display. A null from formatting makes the assertions below throw, and this
                    // method does not catch that.
                    val firstValue =
                        localizedUnitConverter.convertValueAndFormat(
                            UnitWithValue.SILength(limits.MIN_PERSON_HEIGHT_IN_CM),
                            locale,
                            systemOfMeasurement,
                            false
                        )
                    val secondValue =
                        localizedUnitConverter.convertValueAndFormat(
                            UnitWithValue.SILength(limits.MAX_PERSON_HEIGHT_IN_CM),
                            locale,
                            systemOfMeasurement,
                            false
                        )
                    // The when must cover every SystemOfMeasurement value to compile, so a new
                    // system needs a unit here and in the weight check.
                    val unit = when (systemOfMeasurement) {
                        SystemOfMeasurement.METRIC -> "cm"
                        SystemOfMeasurement.IMPERIAL -> "ft"
                    }
                    ValueRangeFieldValidationState.ValueError(
                        errorMessage = R.string.vitruve_height_validation_error,
                        firstValue!!,
                        secondValue!!,
                        unit
                    )
                }

                // Empty or null text shows the range error rather than a separate required-field
                // message.
                if (heightInUserPreferredSystemOfMeasurement.isNullOrEmpty()) heightError
                else {
                    when {
                        // Uses the same conversion as completeRegistration. A null result skips
                        // the let, the comparison with true fails, and the range error is shown,
                        // just as when the validator rejects the value.
                        localizedUnitConverter.convertValue(
                            UnitWithValue.InputLength(heightInUserPreferredSystemOfMeasurement),
                            locale,
                            systemOfMeasurement
                        )?.let { dataValidator.validateAthleteHeight(it) } == true -> ValueRangeFieldValidationState.Valid
                        else -> heightError
                    }
                }
            }
        }
    }

    /**
     * Follows heightStateChanged, but with kilogram bounds, kg or lb units and
     * validateAthleteBodyWeight.
     */
    fun bodyWeightStateChanged(
        systemOfMeasurement: SystemOfMeasurement?,
        bodyWeightInUserPreferredSystemOfMeasurement: String?
    ) {
        _bodyWeightFormState.value = when (systemOfMeasurement) {
            null -> ValueRangeFieldValidationState.Error(R.string.vitruve_missing_system_of_measurement)
            else -> {
                // Built lazily, as in the height check, so the bounds are formatted only when an
                // error is shown.
                val weightError by lazy {
                    val firstValue =
                        localizedUnitConverter.convertValueAndFormat(
                            UnitWithValue.SIWeight(limits.MIN_BODY_WEIGHT_IN_KG),
                            locale,
                            systemOfMeasurement,
                            false
                        )
                    val secondValue =
                        localizedUnitConverter.convertValueAndFormat(
                            UnitWithValue.SIWeight(limits.MAX_BODY_WEIGHT_IN_KG),
                            locale,
                            systemOfMeasurement,
                            false
                        )
                    val unit = when (systemOfMeasurement) {
                        SystemOfMeasurement.METRIC -> "kg"
                        SystemOfMeasurement.IMPERIAL -> "lb"
                    }
                    ValueRangeFieldValidationState.ValueError(
                        errorMessage = R.string.vitruve_vitruve_body_weight_validation_error,
                        firstValue!!,
                        secondValue!!,
                        unit
                    )
                }

                if (bodyWeightInUserPreferredSystemOfMeasurement.isNullOrEmpty()) weightError
                else {
                    when {
                        // Only a converted value that the validator accepts gives Valid; a null
                        // conversion or a rejection both give weightError.
                        localizedUnitConverter.convertValue(
                            UnitWithValue.InputWeight(bodyWeightInUserPreferredSystemOfMeasurement),
                            locale,
                            systemOfMeasurement
                        )?.let { dataValidator.validateAthleteBodyWeight(it) } == true -> ValueRangeFieldValidationState.Valid
                        else -> weightError
                    }
                }
            }
        }
    }

    /**
     * Same presence-only check as the system picker, applied to the profile type.
     */
    fun profileTypeStateChanges(profileType: UserProfileType?) {
        _profileTypeFormState.value = when (profileType) {
            null -> CompleteRegistrationFieldValidationState.Error(R.string.vitruve_required_picker_field_validation_error)
            else -> CompleteRegistrationFieldValidationState.Valid
        }
    }

    fun genderStateChanges(gender: UserGender?) {
        _genderFormState.value = when (gender) {
            null -> CompleteRegistrationFieldValidationState.Error(R.string.vitruve_required_picker_field_validation_error)
            else -> CompleteRegistrationFieldValidationState.Valid
        }
    }

    fun sportStateChanges(sport: UserSport?) {
        _sportFormState.value = when (sport) {
            null -> CompleteRegistrationFieldValidationState.Error(R.string.vitruve_required_picker_field_validation_error)
            else -> CompleteRegistrationFieldValidationState.Valid
        }
    }

    /**
     * Formats with Locale.getDefault() rather than the injected locale used elsewhere, and always
     * as metric, whatever system the user picked.
     */
    fun formatHeightToCentimetres(value: BigDecimal): String {
        return localizedUnitConverter.formatValue(
            value,
            LocalizedUnitConverter.UnitToFormat.LENGTH,
            Locale.getDefault(),
            SystemOfMeasurement.METRIC,
            false
        )
    }

    /**
     * Same approach as formatHeightToCentimetres, with the weight unit.
     */
    fun formatWeightToKilograms(value: BigDecimal): String {
        return localizedUnitConverter.formatValue(
            value,
            LocalizedUnitConverter.UnitToFormat.WEIGHT,
            Locale.getDefault(),
            SystemOfMeasurement.METRIC,
            false
        )
    }

    /**
     * Uses the token and uid from setInfo. If setInfo never ran, the lateinit access throws inside
     * the try and ends as the unknown update error.
     */
    fun updateUser(updateData: UpdateVitruveUserData) {
        viewModelScope.launch(Dispatchers.Main) {
            // The try is an expression, so the success path and every catch mapping produce the
            // single value posted at the end.
            val result = try {
                val user: User? = updateVitruveUserUseCase.execute(
                    userLoginData.token,
                    userLoginData.uid,
                    updateData
                )
                UpdateUserResult.Success(user)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Throwable) {
                Firebase.crashlytics.recordException(exception)
                // Logged at debug level under TAG, whereas registration failures are logged at
                // error level.
                Log.d(TAG, exception.message ?: "")
                // NoUpdateData must stay above the general UpdateUserError branch, since the first
                // match wins; it turns "nothing to update" into Success(null). Any
                // AuthenticationError subtype matches here, unlike completeRegistration, which
                // matches only Unauthorized.
                when (exception) {
                    is UpdateUserError.NoUpdateData -> UpdateUserResult.Success(null)
                    is UpdateUserError -> UpdateUserResult.UpdateUserError(
                        R.string.vitruve_update_user_error
                    )
                    is AuthenticationError -> UpdateUserResult.AuthenticationError(R.string.vitruve_authentication_error)
                    is NetworkServiceError.Failure -> UpdateUserResult.UnknownNetworkError(R.string.vitruve_network_error)
                    is NetworkServiceError.ConnectionError -> UpdateUserResult.ConnectionError(R.string.vitruve_internet_connection_error)
                    is NetworkServiceError.InvalidResponse -> UpdateUserResult.InvalidResponse(R.string.vitruve_error_invalid_response)
                    else -> UpdateUserResult.UpdateUserError(
                        R.string.vitruve_update_user_error_unknown
                    )
                }
            }
            _updateUser.value = result
        }
    }

    /**
     * Failures here are logged but not recorded to Crashlytics. The observer receives null rather
     * than an error type, so it cannot tell which failure occurred.
     */
    fun fetchCurrentUser() {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                // Authenticates with the token from setInfo, so setInfo must have run first;
                // otherwise the resulting exception ends in the null branch.
                val userData = getCurrentUserUseCase.execute(
                    token = userLoginData.token,
                    deviceId = ""
                )
                _fetchUserResult.value = userData
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Log.e(TAG, "Error fetching user data", error)
                // Observers must treat a null value as a failed fetch.
                _fetchUserResult.value = null
            }
        }
    }

}
