/*
 * Bottom sheet form for editing the signed-in user's profile: name, last name, gender, profile
 * type, body weight, height, unit system, main velocity metric and profile picture. Fields are
 * filled from SessionData.user, and each edit calls formStateChanged so EditUserProfileViewModel
 * revalidates. observeFormValidation turns the returned state into field errors and shows the save
 * action only while the form is valid. Saving compares each field with the stored user and sends
 * an UpdateVitruveUserData plus any picked image selection to the view model.
 * observeUpdateUserResult then reports the combined outcome and hands the updated user back
 * through the callback given to show, while unit switches rewrite the weight and height text for
 * the newly selected system.
 */
package fit.vitruve.vitruve.presentation.views.editUserProfile

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.UpdateNullableValue
import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.data.models.user.UserGender
import fit.vitruve.vitruve.data.models.user.UserProfileType
import fit.vitruve.vitruve.databinding.BottomDialogEditUserBinding
import fit.vitruve.vitruve.domain.models.BodyWeight
import fit.vitruve.vitruve.domain.models.user.UpdateVitruveUserData
import fit.vitruve.vitruve.domain.models.user.User
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.DropDownMenuItem
import fit.vitruve.vitruve.presentation.models.IntValueRangeFieldValidationState
import fit.vitruve.vitruve.presentation.models.ProfileTypeByIndex
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.models.UpdateUserResult
import fit.vitruve.vitruve.presentation.models.UploadUserProfilePictureResult
import fit.vitruve.vitruve.presentation.models.ValueRangeFieldValidationState
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.models.completeRegistration.UserGenderByIndex
import fit.vitruve.vitruve.presentation.utils.GlideApp
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.afterTextChanged
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.extensions.fixImageQuality
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboard
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboardOnTap
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.setUpForDecimalNumbersInput
import fit.vitruve.vitruve.presentation.utils.extensions.setUpNameFilter
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSuccess
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.deleteAccount.DeleteAccountBottomDialog
import java.math.BigDecimal
import java.util.Date
import kotlin.concurrent.thread

/**
 * The user profile edit dialog
 */
class EditUserBottomDialog : BottomSheetDialogFragment() {

    /**
     * Inflated lazily on first access, so onCreateView and every setUp method share one binding
     * held by this fragment instance.
     */
    internal val binding by lazy {
        BottomDialogEditUserBinding.inflate(
            layoutInflater
        )
    }

    /**
     * Looked up from the injector on each access, so setup and save read whatever user the session
     * holds at that moment.
     */
    private val sessionData: SessionData
        get() = getInjected(SessionData::class)

    /**
     * Holds the selected unit system, the temporary image selection and the LiveData observed
     * below; unit conversion, parsing and validation all go through it.
     */
    private val editUserProfileViewModel: EditUserProfileViewModel by injectedViewModels()

    /**
     * Set from the stored user in setUpGenderTextField and setUpProfileTypeTextField during
     * onViewCreated, then replaced on each dropdown choice; saveChangesAction reads both, so they
     * must be set before a save can run.
     */
    private lateinit var selectedGender: UserGender
    private lateinit var selectedProfileType: UserProfileType

    /**
     * Set in onCreate from the stored user and changed by the velocity metric toggle group;
     * saveChangesAction compares it with the stored value.
     */
    private lateinit var selectedMainVelocityMetric: MainVelocityMetric


    /**
     * Assigned only by the companion show; receives the updated user and the new image bytes, or
     * null bytes when no new picture was picked. It stays null for an instance not built through
     * show, and each invoke is then skipped.
     */
    private var updatedUserCallback: ((User?, ByteArray?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onViewCreated, so selectedSystemOfMeasurement() already returns the user's
        // preference when the hints and the toggle handlers are set up.
        editUserProfileViewModel.setSelectedSystemOfMeasurement(
            sessionData.user.preferredSystemOfMeasurement
        )

        selectedMainVelocityMetric = sessionData.user.mainVelocityMetric

        // setStyle has to be called before the dialog is created, which onCreate guarantees.
        setStyle(
            STYLE_NORMAL,
            R.style.Theme_Vitruve_UserSettingsTransparentBottomDialogTheme
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Returns the lazily inflated root; inflater and container are not used because the
        // binding already inflated its layout.
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The sheet view only exists once the dialog is shown, so the expand happens in the show
        // listener; without it the sheet can open collapsed with the lower fields off screen.
        dialog?.let { dialog ->
            dialog.setOnShowListener {
                val d = it as BottomSheetDialog
                val bottomSheet =
                    d.findViewById<View>(R.id.design_bottom_sheet)
                bottomSheet?.let {
                    BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
        setUpUi()
    }

    /**
     * Order matters in places: text fields get their initial text before their change listeners
     * are added, the lateinit gender and profile type are set before any handler can read them,
     * and hints are set last from the view model's system.
     */
    private fun setUpUi() {
        setUpNameTextField()
        setUpLastNameTextField()
        setUpGenderTextField()
        setUpProfileTypeTextField()
        setUpBodyWeight()
        setUpHeight()

        // setup image
        setUpUserProfilePicture()
        setUpRemoveUserPictureFAB()
        setUpEditUserPictureFAB()

        observeUpdateUserResult()
        observeFormValidation()
        setUpAutocompleteProfileTypeTextField()
        setUpAutocompleteGenderTypeTextField()
        setUpSaveActionClick()
        setUpCloseActionClick()
        setUpSystemOfMeasurementToggleButton()
        setUpVelocityMainMetricToggleButton()
        setUpDeleteAccountButton()

        updateBodyWeightAndHeightUnits()
        binding.profileInfoLinearLayoutEditUser.hideKeyboardOnTap()
    }

    private fun setUpNameTextField() {
        binding.nameTextInputLayoutEditUser.isHintAnimationEnabled = false
        binding.nameTextFieldEditUser.setUpNameFilter()
        // Text is set before the listener is attached, so filling in the stored name does not
        // trigger a validation pass.
        binding.nameTextFieldEditUser.setText(sessionData.user.name)
        binding.nameTextFieldEditUser.afterTextChanged {
            formStateChanged()
        }
    }

    private fun setUpLastNameTextField() {
        binding.lastNameTextInputLayoutEditUser.isHintAnimationEnabled = false
        binding.lastNameTextFieldEditUser.setUpNameFilter()
        // A missing last name shows as an empty field.
        binding.lastNameTextFieldEditUser.setText(sessionData.user.lastName ?: String.empty)
        binding.lastNameTextFieldEditUser.afterTextChanged {
            formStateChanged()
        }
    }

    private fun setUpGenderTextField() {
        binding.genderTextInputLayoutEditUser.isHintAnimationEnabled = false
        // The enum entry's ordinal is used as the index into user_gender_array, and the dropdown
        // later maps an array index back through UserGenderByIndex.create, so the enum order and
        // the array order must match.
        val genderByIndex = UserGenderByIndex.create(sessionData.user.gender)
        val genderText = ResourcesCompat(requireContext())
            .getStringArrayElement(R.array.user_gender_array, genderByIndex.ordinal)
        binding.genderTextFieldEditUser.setText(genderText)
        selectedGender = genderByIndex.gender
    }

    private fun setUpProfileTypeTextField() {
        binding.profileTypeTextInputLayoutEditUser.isHintAnimationEnabled = false
        // Same index mapping as gender: ProfileTypeByIndex ordinals must line up with
        // profile_type_array.
        val userProfileTypeByIndex = ProfileTypeByIndex.create(sessionData.user.profileType)
        val userProfileTypeText = ResourcesCompat(requireContext())
            .getStringArrayElement(R.array.profile_type_array, userProfileTypeByIndex.ordinal)
        binding.profileTypeTextFieldEditUser.setText(userProfileTypeText)
        selectedProfileType = userProfileTypeByIndex.profileType
    }

    private fun setUpBodyWeight() {
        binding.bodyWeightTextInputLayoutEditUser.isHintAnimationEnabled = false

        // The current weight is stored as an SI value; it is wrapped as SIWeight and formatted by
        // the view model for display.
        val currentWeight = sessionData.user.getCurrentWeight()
        val formattedWeight = editUserProfileViewModel.convertAndFormat(
            UnitWithValue.SIWeight(
                value = currentWeight.value
            ),
            false
        )
        // Decimal input is configured before the text is placed and before the change listener is
        // attached.
        binding.bodyWeightTextFieldEditUser.setUpForDecimalNumbersInput()
        binding.bodyWeightTextFieldEditUser.setText(formattedWeight)
        binding.bodyWeightTextFieldEditUser.afterTextChanged {
            formStateChanged()
        }
    }

    private fun setUpHeight() {
        binding.heightTextInputLayoutEditUser.isHintAnimationEnabled = false

        // Height is stored as an SI value and formatted the same way as weight.
        val currentHeight = sessionData.user.height
        val formattedHeight = editUserProfileViewModel.convertAndFormat(
            UnitWithValue.SILength(
                value = currentHeight
            ),
            false
        )
        binding.heightTextFieldEditUser.setUpForDecimalNumbersInput()
        binding.heightTextFieldEditUser.setText(formattedHeight)
        binding.heightTextFieldEditUser.afterTextChanged {
            formStateChanged()
        }
    }

    private fun setUpUserProfilePicture() {
        val imageStorageReferencePath = sessionData.user.profilePicturePath
        val placeholder = ResourcesCompat(requireContext()).getDrawable(R.drawable.ic_user)
        // With no stored picture path the default user icon is shown and the remove button is
        // hidden, since there is nothing to remove.
        if (imageStorageReferencePath == null) {
            GlideApp
                .with(this)
                .load(placeholder)
                .fixImageQuality()
                .into(binding.profilePictureImageViewEditUser)
            binding.removeProfilePictureFabEditUser.visibility = View.GONE
        } else {
            // The stored path is turned into a storage reference that Glide loads, showing the
            // user icon until the image arrives.
            val firebaseStorageReference =
                editUserProfileViewModel.userProfileImageReference(imageStorageReferencePath)
            GlideApp
                .with(this)
                .load(firebaseStorageReference)
                .fixImageQuality()
                .circleCrop()
                .placeholder(placeholder)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The remove button appears only after the picture actually loads; on a
                        // failed load its visibility is left unchanged.
                        binding.removeProfilePictureFabEditUser.run {
                            visibility = View.VISIBLE
                        }
                        // Returning false lets Glide go on and set the drawable into the image
                        // view itself.
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide apply its normal failure handling to the
                        // target.
                        return false
                    }
                })
                .into(binding.profilePictureImageViewEditUser)
        }
    }

    private fun setUpRemoveUserPictureFAB() {
        binding.removeProfilePictureFabEditUser.setOnClickListener {
            // Null marks the picture for removal; saveChangesAction turns it into a Null
            // profilePicturePath and also passes it as updateImageData.
            selectedImageData = UpdateNullableValue.Null()
            GlideApp
                .with(this)
                .load(R.drawable.ic_user)
                .fixImageQuality()
                .into(binding.profilePictureImageViewEditUser)
            formStateChanged()
            it.visibility = View.GONE
        }
    }

    private fun setUpEditUserPictureFAB() {
        binding.changeProfilePictureFabEditUser.setOnClickListener {
            // Opens the picker with cropping, a compress limit of 1024 and a 1080 by 1080 maximum
            // result size; the intent it builds is started through
            // profileImagePickerResultLauncher so the result comes back to this fragment.
            ImagePicker.with(this)
                .crop()
                .compress(1024).maxResultSize(1080, 1080)
                .createIntent { intent ->
                    profileImagePickerResultLauncher.launch(intent)
                }
        }
    }

    /**
     * Registered in a property initializer because registerForActivityResult must be called before
     * the fragment reaches the created state. A cancelled pick does nothing, and only a picker
     * error shows a message.
     */
    internal val profileImagePickerResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val resultCode = it.resultCode
            val data = it.data
            val imageUri = data?.data
            if (resultCode == Activity.RESULT_OK && imageUri != null) {
                // Read the picked image off the main thread, then show it
                thread {
                    // A null stream or read result leaves the current selection untouched.
                    val imageData = requireContext().contentResolver.openInputStream(imageUri)
                        ?.use { stream -> stream.readBytes() }
                    if (imageData != null) {
                        // Posting to the root view brings the work back to the main thread, where
                        // the selection, the Glide load and the button visibility are updated
                        // together.
                        binding.root.post {
                            // The raw bytes are kept as Value, so they are uploaded on save and
                            // handed to the callback.
                            selectedImageData = UpdateNullableValue.Value(imageData)
                            GlideApp
                                .with(this)
                                .load(imageData)
                                .fixImageQuality()
                                .circleCrop()
                                .into(binding.profilePictureImageViewEditUser)
                            binding.removeProfilePictureFabEditUser.visibility = View.VISIBLE
                            formStateChanged()
                        }
                    }
                }
            } else if (resultCode == ImagePicker.RESULT_ERROR) {
                requireContext().showError(R.string.vitruve_error_picking_image, null, null)
            }
        }

    private fun setUpAutocompleteProfileTypeTextField() {
        // List of strings to auto complete
        val profileTypeList = ResourcesCompat(requireContext()).getStrings(R.array.profile_type_array)
            .mapIndexed { id, profileType -> DropDownMenuItem(profileType, id) }


        // Create a new ArrayAdapter
        val adapter = ArrayAdapter(requireContext(), R.layout.item_autocomplete, profileTypeList)

        // Set the adapter to the AutoCompleteTextView
        binding.profileTypeTextFieldEditUser.setAdapter(adapter)

        binding.profileTypeTextFieldEditUser.setOnClickListener { view -> requireContext().hideKeyboard(view) }

        // Set OnItemClickListener to get the selected item
        binding.profileTypeTextFieldEditUser.setOnItemClickListener { parent, view, position, id ->
            requireContext().hideKeyboard(binding.profileTypeTextFieldEditUser)
            // The id is the item's index in profile_type_array, set by mapIndexed, which
            // ProfileTypeByIndex.create maps back to an enum entry.
            val selectedProfileTypeItem = parent.getItemAtPosition(position) as DropDownMenuItem

            // The !! throws if an index has no matching entry, so the array and the enum must keep
            // the same length and order.
            val selectedProfileTypeByIndex = ProfileTypeByIndex.create(selectedProfileTypeItem.id)!!
            selectedProfileType = selectedProfileTypeByIndex.profileType
            Log.d("EditUserBottomDialog", selectedProfileType.toString())

            formStateChanged()
        }
    }

    private fun setUpAutocompleteGenderTypeTextField() {
        // List of strings to auto complete
        val genderList = ResourcesCompat(requireContext()).getStrings(R.array.user_gender_array)
            .mapIndexed { id, gender -> DropDownMenuItem(gender, id) }

        // Create a new ArrayAdapter
        val adapter = ArrayAdapter(requireContext(), R.layout.item_autocomplete, genderList)

        // Set the adapter to the AutoCompleteTextView
        binding.genderTextFieldEditUser.setAdapter(adapter)

        binding.genderTextFieldEditUser.setOnClickListener { view -> requireContext().hideKeyboard(view) }

        // Set OnItemClickListener to get the selected item
        binding.genderTextFieldEditUser.setOnItemClickListener { parent, view, position, id ->
            requireContext().hideKeyboard(binding.genderTextFieldEditUser)
            val selectedGenderItem =
                parent.getItemAtPosition(position) as DropDownMenuItem

            // Same index mapping as profile type; the !! relies on user_gender_array and
            // UserGenderByIndex agreeing.
            val selectedGenderByIndex = UserGenderByIndex.create(selectedGenderItem.id)!!
            selectedGender = selectedGenderByIndex.gender
            Log.d("EditUserBottomDialog", selectedGender.toString())

            formStateChanged()
        }
    }

    private fun setUpSaveActionClick() {
        binding.saveTextViewEditUser.setOnClickListener {
            // Save runs first, then the edit event is logged; the event is logged on every tap,
            // whatever the save outcome turns out to be.
            saveChangesAction()
            sendUserEditedRecordToAnalytics()
        }
    }

    private fun setUpCloseActionClick() {
        binding.closeTextViewEditUser.setOnClickListener {
            dismiss()
        }
    }

    /* Section: SystemOfMeasurement */
    private fun setUpSystemOfMeasurementToggleButton() {
        // Get the systemOfMeasurement from the user data
        val preferredSystemOfMeasurement = sessionData.user.preferredSystemOfMeasurement
        // Set the initially clicked button based on the system of measurement
        when (preferredSystemOfMeasurement) {
            // The initial check is made before the listener below is added, so it fires no
            // analytics, conversion or validation.
            SystemOfMeasurement.METRIC -> binding.metricMaterialButtonEditUser.isChecked = true
            SystemOfMeasurement.IMPERIAL -> binding.imperialMaterialButtonEditUser.isChecked = true
            else -> {}
        }

        // Add a checked listener to the toggle group
        binding.systemOfMeasurementToggleGroupEditUser.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                // Only the newly checked button is handled; the unchecked callback for the other
                // button is ignored.
                when (checkedId) {
                    binding.metricMaterialButtonEditUser.id -> {
                        sendUserWeightMetricRecordToAnalytics("kg")

                        // Here the field text is still in the previous system and the view model
                        // still reports that system; InputWeight and InputLength are converted
                        // while it does, and METRIC is set only after the text is rewritten.
                        val userWeightInputString = binding.bodyWeightTextFieldEditUser.text?.toString()
                        val userHeightInputString = binding.heightTextFieldEditUser.text?.toString()
                        if (!userWeightInputString.isNullOrEmpty()) {
                            val formattedWeightValue = editUserProfileViewModel.convertAndFormat(
                                UnitWithValue.InputWeight(userWeightInputString),
                                false
                            )
                            // A null or empty result leaves the field text as typed.
                            if (!formattedWeightValue.isNullOrEmpty()) {
                                binding.bodyWeightTextFieldEditUser.setText(formattedWeightValue)
                            }
                        }
                        if (!userHeightInputString.isNullOrEmpty()) {
                            val formattedHeightValue = editUserProfileViewModel.convertAndFormat(
                                UnitWithValue.InputLength(
                                    userHeightInputString
                                ),
                                false
                            )
                            if (!formattedHeightValue.isNullOrEmpty()) {
                                binding.heightTextFieldEditUser.setText(formattedHeightValue)
                            }
                        }

                        // Switched only after the text is rewritten, whereas the imperial branch
                        // sets its system first; the two branches are not symmetric and the order
                        // in each should be kept.
                        editUserProfileViewModel.setSelectedSystemOfMeasurement(SystemOfMeasurement.METRIC)
                    }

                    binding.imperialMaterialButtonEditUser.id -> {
                        // Set before the conversion, unlike the metric branch; the current text is
                        // read as a plain number by parseValue and treated as an SI value, so a
                        // field showing 75 is handed over as SIWeight(75) and formatted by the
                        // view model for the new system.
                        editUserProfileViewModel.setSelectedSystemOfMeasurement(SystemOfMeasurement.IMPERIAL)
                        sendUserWeightMetricRecordToAnalytics("lb")

                        val userWeightInputString = binding.bodyWeightTextFieldEditUser.text?.toString()
                        val userHeightInputString = binding.heightTextFieldEditUser.text?.toString()
                        if (!userWeightInputString.isNullOrEmpty()) {
                            // Text that parseValue cannot read yields null, and the field is left
                            // as it is.
                            editUserProfileViewModel.parseValue(userWeightInputString)?.let {
                                val formattedWeightValue = editUserProfileViewModel.convertAndFormat(
                                    UnitWithValue.SIWeight(it),
                                    false
                                )
                                if (!formattedWeightValue.isNullOrEmpty()) {
                                    binding.bodyWeightTextFieldEditUser.setText(formattedWeightValue)
                                }
                            }
                        }
                        if (!userHeightInputString.isNullOrEmpty()) {
                            editUserProfileViewModel.parseValue(userHeightInputString)?.let {
                                val formattedHeightValue = editUserProfileViewModel.convertAndFormat(
                                    UnitWithValue.SILength(it),
                                    false
                                )
                                if (!formattedHeightValue.isNullOrEmpty()) {
                                    binding.heightTextFieldEditUser.setText(formattedHeightValue)
                                }
                            }
                        }
                    }
                }

                // Runs for either button so the hints and the validation follow the newly selected
                // system.
                updateBodyWeightAndHeightUnits()
                formStateChanged()
            }
        }
    }

    private fun setUpVelocityMainMetricToggleButton() {
        val velocityMainMetric = sessionData.user.mainVelocityMetric

        // Set initially clicked button based on main metric
        when (velocityMainMetric) {
            // Set before the listener below is added, so the initial state sends no analytics.
            MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> binding.mpvMaterialButtonEditUser.isChecked =
                true

            MainVelocityMetric.AVERAGE_VELOCITY -> binding.mvMaterialButtonEditUser.isChecked =
                true

            else -> {}
        }

        // Add a checked listener to the toggle group
        binding.manVelocityMetricToggleGroupEditUser.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                when (checkedId) {
                    binding.mpvMaterialButtonEditUser.id -> {
                        selectedMainVelocityMetric = MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY
                    }

                    binding.mvMaterialButtonEditUser.id -> {
                        selectedMainVelocityMetric = MainVelocityMetric.AVERAGE_VELOCITY
                    }
                }
                // Sent on every check change, including one that picks the metric already stored
                // for the user.
                sendMeanVelocityMetricRecordToAnalytics(selectedMainVelocityMetric)
                Log.d("EditUserBottomDialog", selectedMainVelocityMetric.toString())
                formStateChanged()
            }
        }
    }

    private fun setUpDeleteAccountButton() {
        binding.deleteAccountButtonEditUser.setOnClickListener {
            // Shown as a child of this dialog through childFragmentManager.
            DeleteAccountBottomDialog.show(childFragmentManager)
        }
    }

    private fun updateBodyWeightAndHeightUnits() {
        // Hints take the unit from the view model's selected system, not from the stored user, so
        // they follow the toggle before anything is saved.
        when (editUserProfileViewModel.selectedSystemOfMeasurement()) {
            SystemOfMeasurement.METRIC -> {
                binding.heightTextInputLayoutEditUser.hint =
                    ResourcesCompat(requireContext()).getString(
                        R.string.vitruve_height_unit,
                        "cm"
                    )
                binding.bodyWeightTextInputLayoutEditUser.hint =
                    ResourcesCompat(requireContext()).getString(
                        R.string.vitruve_body_weight_unit,
                        "kg"
                    )
            }

            SystemOfMeasurement.IMPERIAL -> {
                binding.heightTextInputLayoutEditUser.hint =
                    ResourcesCompat(requireContext()).getString(
                        R.string.vitruve_height_unit,
                        "ft"
                    )
                binding.bodyWeightTextInputLayoutEditUser.hint =
                    ResourcesCompat(requireContext()).getString(
                        R.string.vitruve_body_weight_unit,
                        "lb"
                    )
            }
        }
    }

    private fun observeFormValidation() {
        // Observed with the fragment as lifecycle owner; a null state is ignored.
        editUserProfileViewModel.editUserFormState.observe(this) {
            val editUserFormState = it ?: return@observe

            val nameValidationState = editUserFormState.nameValidationState
            // Each field maps its state the same way: Valid clears and disables the error slot,
            // Error shows a fixed message, ValueError formats the message with the allowed minimum
            // and maximum.
            if (nameValidationState is IntValueRangeFieldValidationState.Valid) {
                binding.nameTextInputLayoutEditUser.error = null
                binding.nameTextInputLayoutEditUser.isErrorEnabled = false
            } else if (nameValidationState is IntValueRangeFieldValidationState.Error) {
                binding.nameTextInputLayoutEditUser.isErrorEnabled = true
                binding.nameTextInputLayoutEditUser.error =
                    ResourcesCompat(requireContext()).getString(nameValidationState.errorMessage)
            } else if (nameValidationState is IntValueRangeFieldValidationState.ValueError) {
                binding.nameTextInputLayoutEditUser.isErrorEnabled = true
                binding.nameTextInputLayoutEditUser.error =
                    ResourcesCompat(requireContext()).getString(
                        nameValidationState.errorMessage,
                        nameValidationState.formattedMinimumValidValue,
                        nameValidationState.formattedMaximumValidValue
                    )
            }

            val lastNameValidationState = editUserFormState.lastNameValidationState
            if (lastNameValidationState is IntValueRangeFieldValidationState.Valid) {
                binding.lastNameTextInputLayoutEditUser.error = null
                binding.lastNameTextInputLayoutEditUser.isErrorEnabled = false
            } else if (lastNameValidationState is IntValueRangeFieldValidationState.Error) {
                binding.lastNameTextInputLayoutEditUser.isErrorEnabled = true
                binding.lastNameTextInputLayoutEditUser.error =
                    ResourcesCompat(requireContext()).getString(lastNameValidationState.errorMessage)
            } else if (lastNameValidationState is IntValueRangeFieldValidationState.ValueError) {
                binding.lastNameTextInputLayoutEditUser.isErrorEnabled = true
                binding.lastNameTextInputLayoutEditUser.error =
                    ResourcesCompat(requireContext()).getString(
                        lastNameValidationState.errorMessage,
                        lastNameValidationState.formattedMinimumValidValue,
                        lastNameValidationState.formattedMaximumValidValue
                    )
            }

            val heightValidationState = editUserFormState.heightValidationState
            if (heightValidationState is ValueRangeFieldValidationState.Valid) {
                binding.heightTextInputLayoutEditUser.error = null
                binding.heightTextInputLayoutEditUser.isErrorEnabled = false
            } else if (heightValidationState is ValueRangeFieldValidationState.Error) {
                binding.heightTextInputLayoutEditUser.isErrorEnabled = true
                binding.heightTextInputLayoutEditUser.error =
                    ResourcesCompat(requireContext()).getString(heightValidationState.errorMessage)
            } else if (heightValidationState is ValueRangeFieldValidationState.ValueError) {
                binding.heightTextInputLayoutEditUser.isErrorEnabled = true
                // Height and weight range messages also take the unit symbol as a third format
                // argument.
                binding.heightTextInputLayoutEditUser.error =
                    ResourcesCompat(requireContext()).getString(
                        heightValidationState.errorMessage,
                        heightValidationState.formattedMinimumValidValue,
                        heightValidationState.formattedMaximumValidValue,
                        heightValidationState.unitSymbol
                    )
            }

            val bodyWeightValidationState = editUserFormState.bodyWeightValidationState
            if (bodyWeightValidationState is ValueRangeFieldValidationState.Valid) {
                binding.bodyWeightTextInputLayoutEditUser.error = null
                binding.bodyWeightTextInputLayoutEditUser.isErrorEnabled = false
            } else if (bodyWeightValidationState is ValueRangeFieldValidationState.Error) {
                binding.bodyWeightTextInputLayoutEditUser.isErrorEnabled = true
                binding.bodyWeightTextInputLayoutEditUser.error =
                    ResourcesCompat(requireContext()).getString(bodyWeightValidationState.errorMessage)
            } else if (bodyWeightValidationState is ValueRangeFieldValidationState.ValueError) {
                binding.bodyWeightTextInputLayoutEditUser.isErrorEnabled = true
                binding.bodyWeightTextInputLayoutEditUser.error =
                    ResourcesCompat(requireContext()).getString(
                        bodyWeightValidationState.errorMessage,
                        bodyWeightValidationState.formattedMinimumValidValue,
                        bodyWeightValidationState.formattedMaximumValidValue,
                        bodyWeightValidationState.unitSymbol
                    )
            }

            val isDataValid = editUserFormState.isDataValid
            // The save action is hidden rather than disabled while any part of the form is
            // invalid, which is what lets saveChangesAction assume convertible weight and height
            // text.
            binding.saveTextViewEditUser.run { visibility = if (!isDataValid) View.GONE else View.VISIBLE }
        }
    }

    private fun observeUpdateUserResult() {
        // Combines the user update result with the optional image upload result; a null upload
        // result means no upload is reported with this save.
        editUserProfileViewModel.updateUserAndImageResult.observe(this) {
            val updateUserAndImageResult = it ?: return@observe

            val updateUserResult = updateUserAndImageResult.updatedUserResult
            val uploadImageResult = updateUserAndImageResult.uploadedUserProfilePictureResult

            val isUpdateUserSuccessful = updateUserResult is UpdateUserResult.Success
            // updateUserMessage is a string resource id; it is null only for Success with no
            // upload result, the one case that has already opened the success dialog here.
            val updateUserMessage = when (updateUserResult) {
                is UpdateUserResult.AuthenticationError -> updateUserResult.errorMessage
                is UpdateUserResult.InvalidResponse -> updateUserResult.errorMessage
                is UpdateUserResult.Success -> {
                    // Analytics properties are set from the returned user before any dialog opens.
                    updateUserResult.updatedUser?.getCurrentWeight()?.value?.let { newWeight ->
                        sendUserWeightRecordToAnalytics(newWeight)
                    }
                    updateUserResult.updatedUser?.height?.let { newHeight ->
                        sendUserHeightRecordToAnalytics(newHeight)
                    }
                    // With no upload result, the success dialog is shown right away and no message
                    // is needed.
                    if (uploadImageResult == null) {
                        showSuccessUpdateUserDataAndImageDialogAndGoBack(updateUserResult.updatedUser)
                        null
                    } else {
                        R.string.vitruve_update_user_success
                    }
                }

                is UpdateUserResult.InvalidUserData -> updateUserResult.errorMessage
                is UpdateUserResult.UnknownNetworkError -> updateUserResult.errorMessage
                is UpdateUserResult.ConnectionError -> updateUserResult.errorMessage
                is UpdateUserResult.OtherError -> updateUserResult.errorMessage
                is UpdateUserResult.UpdateUserError -> updateUserResult.errorMessage
            }

            // With an upload result both outcomes are joined, and Success always yields a resource
            // id here, so updateUserMessage!! holds. Both successful opens the success dialog;
            // both failed shows both messages as an error whose dismiss does nothing further,
            // since sendUpdatedUserBack returns for a non-Success result; a mix shows both
            // messages as a success-style notice.
            if (uploadImageResult != null) {
                val isUploadImageSuccessful =
                    uploadImageResult is UploadUserProfilePictureResult.Success
                val updateImageMessage = when (uploadImageResult) {
                    is UploadUserProfilePictureResult.UploadError -> uploadImageResult.errorMessage
                    is UploadUserProfilePictureResult.OtherError -> uploadImageResult.errorMessage
                    is UploadUserProfilePictureResult.Success -> R.string.vitruve_upload_image_success
                }
                // Update user and image success
                if (isUpdateUserSuccessful && isUploadImageSuccessful) {
                    // The cast holds because isUpdateUserSuccessful was checked in the same
                    // condition.
                    showSuccessUpdateUserDataAndImageDialogAndGoBack(
                        (updateUserResult as UpdateUserResult.Success).updatedUser
                    )
                } else if (!isUpdateUserSuccessful && !isUploadImageSuccessful) {
                    // Both the user data and the image failed to update
                    showUpdateUserError(
                        "${
                            ResourcesCompat(requireContext()).getString(updateUserMessage!!)
                        }\n${
                            ResourcesCompat(requireContext()).getString(updateImageMessage)
                        }"
                    ) { sendUpdatedUserBack(updateUserResult) }
                } else {
                    // Only part of the changes were saved
                    showUpdateMessage(
                        "${
                            ResourcesCompat(requireContext()).getString(updateUserMessage!!)
                        }\n${
                            ResourcesCompat(requireContext()).getString(updateImageMessage)
                        }"
                    ) {
                        // In the partial case the image selection is reset to NoNewValue first, so
                        // the callback receives no image bytes; sendUpdatedUserBack still does
                        // nothing unless the user data update succeeded.
                        selectedImageData = UpdateNullableValue.NoNewValue()
                        sendUpdatedUserBack(updateUserResult)
                    }
                }
            } else {
                // Without an upload only a failure needs handling here, since success was handled
                // inside the when; the !! holds because only Success yields null.
                if (!isUpdateUserSuccessful) {
                    showUpdateUserError(
                        "${
                            ResourcesCompat(requireContext()).getString(updateUserMessage!!)
                        }",
                        {})
                }
            }
        }
    }

    /**
     * Stored in the view model rather than the fragment. Value means new picture bytes, Null means
     * remove the picture, NoNewValue means keep the stored one.
     */
    internal var selectedImageData: UpdateNullableValue<ByteArray>
        get() = editUserProfileViewModel.tempSelectedImageData
        set(value) {
            editUserProfileViewModel.tempSelectedImageData = value
        }

    /**
     * Executed each time any of the values of the form are changed, and validates the current form data.
     */
    internal fun formStateChanged() {
        // Sends the trimmed text of each text field with the current system and the stored
        // registrationType; the selected gender, profile type, metric and picture are not part of
        // the call.
        editUserProfileViewModel.formStateChanged(
            name = binding.nameTextFieldEditUser.text?.toString()?.trim(),
            lastName = binding.lastNameTextFieldEditUser.text?.toString()?.trim(),
            systemOfMeasurement = editUserProfileViewModel.selectedSystemOfMeasurement(),
            heightInUserPreferredSystemOfMeasurement = binding.heightTextFieldEditUser.text?.toString()?.trim(),
            bodyWeightInUserPreferredSystemOfMeasurement = binding.bodyWeightTextFieldEditUser.text?.toString()?.trim(),
            registrationType = sessionData.user.registrationType
        )
    }

    /**
     * Sends the updated user and the selected image back through the callback, and dismisses the dialog.
     */
    internal fun sendUpdatedUserBack(updateUserDataResult: UpdateUserResult) {
        // Only a Success with a non-null user reaches the callback and dismisses the sheet; any
        // other result leaves the dialog open.
        if (updateUserDataResult !is UpdateUserResult.Success) return
        updateUserDataResult.updatedUser?.also { updatedUser ->
            Intent().apply {
                putExtra("updatedUser", updatedUser)
                (selectedImageData.valueOrNull())?.also { updatedImage ->
                    putExtra("updatedUserImage", updatedImage)
                }
            }.also {
                // Image bytes are passed only when the selection is a Value, and null otherwise.
                updatedUserCallback?.invoke(updatedUser, selectedImageData.valueOrNull())
            }
            dismiss()
        }
    }

    private fun showUpdateUserError(message: String, onDismiss: () -> Unit) {
        // Hides the progress bar started by saveChangesAction before showing the message.
        binding.loadingProgressBarEditUser.hide()
        requireContext().showError(message, onDismiss) {}
    }

    private fun showUpdateMessage(message: String, onDismiss: () -> Unit) {
        binding.loadingProgressBarEditUser.hide()
        requireContext().showSuccess(message, onDismiss) {}
    }

    private fun showSuccessUpdateUserDataAndImageDialogAndGoBack(updatedUser: User?) {
        binding.loadingProgressBarEditUser.hide()
        // Dismissing this alert, by OK or otherwise, is what hands the user back and closes the
        // sheet, so both happen only after the confirmation has been on screen.
        VitruveAlertDialogBuilder(requireContext())
            .setIcon(R.drawable.ic_baseline_check_24)
            .setTitle(R.string.vitruve_update_data_success)
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .setOnDismissListener {
                Intent().apply {
                    putExtra("updatedUser", updatedUser)
                    (selectedImageData.valueOrNull())?.also { updatedImage ->
                        putExtra("updatedUserImage", updatedImage)
                    }
                }.also {
                    updatedUserCallback?.invoke(updatedUser, selectedImageData.valueOrNull())
                }
                dismiss()
            }
            .create()
            .also {
                // Marks the idling resource idle once the alert is on screen.
                it.setOnShowListener { VitruveIdlingResource.setIdle(true) }
            }
            .show()
    }

    private fun saveChangesAction() {

        // Moving focus to the root takes it away from the text field being edited before the
        // values are read.
        binding.root.requestFocus()
        binding.loadingProgressBarEditUser.show()

        val userData = sessionData.user

        val userName = binding.nameTextFieldEditUser.text?.toString()?.trim()
        val userLastName = binding.lastNameTextFieldEditUser.text?.toString()?.trim()
            ?.let { if (it.isEmpty()) null else it }
        // The !! on the text and on convertValue rely on the save action being visible only for a
        // valid form, where both fields hold convertible numbers.
        val bodyWeight = editUserProfileViewModel.convertValue(
            UnitWithValue.InputWeight(
                binding.bodyWeightTextFieldEditUser.text!!.toString().trim()
            )
        )!!
        val height = editUserProfileViewModel.convertValue(
            UnitWithValue.InputLength(
                binding.heightTextFieldEditUser.text!!.toString().trim()
            )
        )!!
        val weights: UpdateValue<List<BodyWeight>> = run {
            val currentWeight = userData.getCurrentWeight().value
            // Differences under 0.001 count as unchanged. For example a stored 80.0000 against a
            // converted 80.0004 differs by 0.0004, so no entry is added; 80.5 differs by 0.5, so a
            // new entry dated now is appended to the existing list rather than replacing it.
            if (currentWeight.subtract(bodyWeight).abs() < BigDecimal("0.001")) {
                UpdateValue.NoNewValue()
            } else {
                UpdateValue.Value(
                    userData.weights + BodyWeight(
                        date = Date(),
                        value = bodyWeight
                    )
                )
            }
        }
        val updatedHeight: UpdateValue<BigDecimal> = run {
            val currentHeight = userData.height
            // Same tolerance for height, but a changed height replaces the stored value instead of
            // adding to a history.
            if (currentHeight.subtract(height).abs() < BigDecimal("0.001")) {
                UpdateValue.NoNewValue()
            } else {
                UpdateValue.Value(height)
            }
        }

        // The result arrives later through updateUserAndImageResult. A null name becomes "-", and
        // a blank last name, already turned to null, is passed as an empty string. A Value
        // selection still sends NoNewValue as the path because the new bytes travel separately as
        // updateImageData, while Null sends Null to clear the stored path;
        // previousImageProfilePath is the stored path.
        editUserProfileViewModel.updateUser(
            previousImageProfilePath = userData.profilePicturePath,
            updateData = UpdateVitruveUserData(
                name = UpdateValue.create(userData.name, userName?.trim() ?: "-"),
                lastName = UpdateNullableValue.create(userData.lastName, userLastName?.trim() ?: ""),
                weights = weights,
                height = updatedHeight,
                preferredSystemOfMeasurement = UpdateValue.create(
                    userData.preferredSystemOfMeasurement,
                    editUserProfileViewModel.selectedSystemOfMeasurement()
                ),
                gender = UpdateValue.create(userData.gender, selectedGender),
                profilePicturePath = when (selectedImageData) {
                    is UpdateNullableValue.Value -> UpdateNullableValue.NoNewValue()
                    is UpdateNullableValue.NoNewValue -> UpdateNullableValue.NoNewValue()
                    is UpdateNullableValue.Null -> UpdateNullableValue.Null()
                },
                profileType = UpdateValue.create(userData.profileType, selectedProfileType),
                mainVelocityMetric = UpdateValue.create(userData.mainVelocityMetric, selectedMainVelocityMetric)
            ),
            updateImageData = selectedImageData
        )
    }

    /*Firebase tracking Section*/
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Each analytics send uses a safe call, so nothing is recorded when firebaseAnalytics was not
     * set through show. Height is reported formatted in centimetres.
     */
    private fun sendUserHeightRecordToAnalytics(height: BigDecimal) {
        firebaseAnalytics?.setUserProperty(
            FirebaseAnalyticsEventsName.USER_HEIGHT_EVENT.title,
            editUserProfileViewModel.formatHeightToCentimetres(height)
        )
    }

    /**
     * Weight is reported formatted in kilograms, whatever system the user picked.
     */
    private fun sendUserWeightRecordToAnalytics(weight: BigDecimal) {
        firebaseAnalytics?.setUserProperty(
            FirebaseAnalyticsEventsName.USER_WEIGHT_EVENT.title,
            editUserProfileViewModel.formatWeightToKilograms(weight)
        )
    }

    /**
     * Records the raw value of the chosen metric as a user property.
     */
    private fun sendMeanVelocityMetricRecordToAnalytics(velocityMetrics: MainVelocityMetric) {
        firebaseAnalytics?.setUserProperty(
            FirebaseAnalyticsEventsName.MEAN_VELOCITY_METRIC_EVENT.title,
            velocityMetrics.rawValue
        )
    }

    /**
     * Records the unit label passed by the toggle handler, kg or lb.
     */
    private fun sendUserWeightMetricRecordToAnalytics(weightString: String) {
        firebaseAnalytics?.setUserProperty(
            FirebaseAnalyticsEventsName.USER_UNITY_OF_WEIGHT.title,
            weightString
        )
    }

    private fun sendUserEditedRecordToAnalytics() {
        // Logged with an empty parameter bundle.
        firebaseAnalytics?.logEvent(FirebaseAnalyticsEventsName.USER_SCREEN_EDIT_EVENT.title, Bundle())
    }

    companion object {

        /**
         * The only place firebaseAnalytics and updatedUserCallback are assigned; both are set
         * before show, so they are in place when the dialog's lifecycle starts.
         */
        fun show(
            fm: FragmentManager,
            firebaseAnalytics: FirebaseAnalytics,
            updatedUserCallback: (user: User?, userImageData: ByteArray?) -> Unit
        ) {
            EditUserBottomDialog().apply {
                this.firebaseAnalytics = firebaseAnalytics
                this.updatedUserCallback = updatedUserCallback
                show(fm, TAG)
            }
        }

        /**
         * Fragment tag used when adding the dialog to the fragment manager.
         */
        private const val TAG = "EditUserBottomDialog"
    }
}
