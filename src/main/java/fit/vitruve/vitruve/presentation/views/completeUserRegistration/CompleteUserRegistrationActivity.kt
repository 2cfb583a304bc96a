/*
 * Collects a user's name, system of measurement, height, body weight, profile type, gender and
 * sport. It then either completes a new registration or updates an already registered user through
 * CompleteUserRegistrationViewModel. Each field sends its raw input to the view model, which
 * publishes one validation state per field; the observers here show those states as field errors
 * and enable the submit button only when all seven are valid. Dropdown picks and the delayed sport
 * lookup are kept in the selected* fields, which the submit methods read. On start the screen
 * fetches the current user to pre-fill the form; a successful submit registers the session
 * singletons and opens the main menu, and a failure shows an error dialog.
 */
package fit.vitruve.vitruve.presentation.views.completeUserRegistration

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.data.models.user.UserGender
import fit.vitruve.vitruve.data.models.user.UserProfileType
import fit.vitruve.vitruve.data.models.user.UserSport
import fit.vitruve.vitruve.databinding.ActivityCompleteUserRegistrationBinding
import fit.vitruve.vitruve.domain.models.BodyWeight
import fit.vitruve.vitruve.domain.models.user.UpdateVitruveUserData
import fit.vitruve.vitruve.domain.models.user.UserDataFromInvite
import fit.vitruve.vitruve.presentation.models.DropDownMenuItem
import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.models.IntValueRangeFieldValidationState
import fit.vitruve.vitruve.presentation.models.ProfileTypeByIndex
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.models.UpdateUserResult
import fit.vitruve.vitruve.presentation.models.ValueRangeFieldValidationState
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.models.completeRegistration.CompleteRegistrationFieldValidationState
import fit.vitruve.vitruve.presentation.models.completeRegistration.CompleteRegistrationResult
import fit.vitruve.vitruve.presentation.models.completeRegistration.EnglishSportByIndex
import fit.vitruve.vitruve.presentation.models.completeRegistration.SpanishSportByIndex
import fit.vitruve.vitruve.presentation.models.completeRegistration.SystemOfMeasurementByIndex
import fit.vitruve.vitruve.presentation.models.completeRegistration.UserGenderByIndex
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import fit.vitruve.vitruve.presentation.utils.extensions.afterTextChanged
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboard
import fit.vitruve.vitruve.presentation.utils.extensions.hideKeyboardOnTap
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.setTextIfNotNullOrEmpty
import fit.vitruve.vitruve.presentation.utils.extensions.setUpForDecimalNumbersInput
import fit.vitruve.vitruve.presentation.utils.extensions.setUpNameFilter
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuActivityIntent
import java.math.BigDecimal
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * Holds no form data of its own beyond the selected* picks; validity lives in the view model's
 * LiveData, and this class only forwards input and renders states and results.
 */
class CompleteUserRegistrationActivity : VitruveActivity() {
    /**
     * Inflated lazily on first access, which is the setContentView call in onCreate; every later
     * view lookup goes through this same instance.
     */
    private val binding by lazy { ActivityCompleteUserRegistrationBinding.inflate(layoutInflater) }
    /**
     * Source of the per-field validation LiveData, the registration and update results, and the
     * fetched user observed below.
     */
    private val registrationViewModel by injectedViewModels<CompleteUserRegistrationViewModel>()
    /**
     * Delay timer for the sport field. A cancelled java.util.Timer rejects new tasks, so each
     * keystroke cancels this one and assigns a fresh Timer, which is why the field is a var.
     */
    private var newSportTextFieldTimer: Timer = Timer()

    // User data
    private var selectedSystemOfMeasurement: SystemOfMeasurement? = null
    /**
     * The user's current dropdown picks; null means nothing chosen yet or the chosen row did not
     * map to a value. The submit methods apply non-null assertions to these and rely on the button
     * being enabled only while the matching form states are Valid.
     */
    private var selectedProfileType: UserProfileType? = null
    /**
     * updateUser sends UserGender.OTHER when this is null, while completeRegistration asserts it
     * is non-null.
     */
    private var selectedGender: UserGender? = null
    /**
     * Written only on the UI thread.
     */
    private var selectedSport: UserSport? = null
    /**
     * Read lazily from the launching intent. It supplies the login data, the registration type and
     * isUserRegistered, which decides between updating and registering.
     */
    private val intentData by lazy { CompleteUserRegistrationActivityIntent.Data(intent) }

    //region Activity life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        // Log that the registration screen was opened
        sendCompleteUserRegistrationOpenRecordToAnalytics()

        // Hands the login data and registration type to the view model before setUpUi, whose
        // validation calls and user fetch all go through the same view model.
        registrationViewModel.setInfo(intentData.userLoginData, intentData.registrationType)

        setUpUi()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops any pending sport lookup so it cannot post to the UI after the activity is
        // destroyed; runCatching swallows any exception thrown while cancelling.
        runCatching {
            newSportTextFieldTimer.cancel()
        }
    }

    override fun onBackPressed() {
        // Avoid closing the activity when sending data
        if (binding.loadingProgressBarRegistration.isShowing) {
            // The progress bar is visible while the initial user fetch or a submission is pending,
            // so back only shows a wait message instead of leaving the screen mid-request.
            showSnackbar(
                binding.root,
                R.string.vitruve_loading_please_wait
            )
        } else {
            super.onBackPressed()
        }
    }
    //endregion

    //region Setup UI
    /**
     * Initial UI setup
     */
    private fun setUpUi() {
        // onCreate already runs on the main thread, so Activity.runOnUiThread executes this block
        // immediately rather than posting it.
        runOnUiThread {
            // The name from the login data is filled in before the watcher is attached, so the
            // first validation in setUpNameTextField sees it; a null name becomes an empty field.
            binding.nameTextFieldRegistration.setText(
                intentData.userLoginData.name ?: String.empty
            )

            setUpNameTextField()
            setUpHeightTextField()
            setUpBodyWeightTextField()
            setUpCompleteRegistrationButton()
            setUpAutocompleteProfileTypeTextField()
            setUpAutocompleteSystemOfMeasurementTextField()
            setUpAutocompleteGenderTypeTextField()
            setUpAutocompleteSportsTextField()
            // All form and result observers are attached here, before getDataTeamInvitation starts
            // the fetch whose result pre-fills the fields.
            observeFormValidation()
            observeRegistrationResult()
            observeUpdateUserResult()
            observeFetchUserResult()

            binding.formLinearLayoutRegistration.hideKeyboardOnTap()

            // Last step: shows the loader and fetches the current user; observeFetchUserResult
            // hides the loader again.
            getDataTeamInvitation()
        }
    }
    //endregion

    //region Name
    /**
     * Sets up the Name text field to have a text watcher that notifies the view model about
     * any text change inside the Name text field.
     */
    private fun setUpNameTextField() {
        // Validates the pre-filled name once up front, because the afterTextChanged callback only
        // reacts to later edits; without this a pre-filled name stays unvalidated until edited.
        // Leading and trailing spaces are trimmed before validation.
        registrationViewModel.nameStateChanged(
            binding.nameTextFieldRegistration.text?.toString()?.trim()
        )
        binding.nameTextFieldRegistration.setUpNameFilter()
        binding.nameTextFieldRegistration.afterTextChanged {
            registrationViewModel.nameStateChanged(
                binding.nameTextFieldRegistration.text?.toString()?.trim()
            )
        }
    }
    //endregion

    //region Height and body weight
    /**
     * Configures the Height text field to have a text watcher that notifies the view model about
     * any text change inside the Height text field.
     */
    private fun setUpHeightTextField() {
        binding.heightTextFieldRegistration.setUpForDecimalNumbersInput()
        // Each edit is validated together with the currently selected system, which may still be
        // null. When the system changes later, the system observer validates this text again.
        binding.heightTextFieldRegistration.afterTextChanged {
            registrationViewModel.heightStateChanged(
                selectedSystemOfMeasurement,
                binding.heightTextFieldRegistration.text?.toString()
            )
        }
    }

    /**
     * Configures the Body weight text field to have a text watcher that notifies the view model
     * about any text change inside the Body weight text field.
     */
    private fun setUpBodyWeightTextField() {
        binding.bodyWeightTextFieldRegistration.setUpForDecimalNumbersInput()
        // Same pattern as height: the text is validated against the currently selected system, and
        // a later system change validates it again.
        binding.bodyWeightTextFieldRegistration.afterTextChanged {
            registrationViewModel.bodyWeightStateChanged(
                selectedSystemOfMeasurement,
                binding.bodyWeightTextFieldRegistration.text?.toString()
            )
        }
    }
    //endregion

    //region Complete Registration button
    /**
     * Configures the Complete Registration button to update the user if already registered or
     * to complete the registration otherwise.
     */
    private fun setUpCompleteRegistrationButton() {
        // isUserRegistered from the intent picks the path: update an existing user or complete a
        // new registration. The keyboard Done action on the sport field takes the same branch.
        binding.completeRegistrationButtonRegistration.setOnClickListener {
            if (intentData.isUserRegistered) {
                updateUser()
            } else {
                completeRegistration()
            }
        }
    }

    private fun updateUser(
    ) {
        // Checks the same condition as the Done action. The button is enabled only when every form
        // state is Valid, and the non-null assertions and BigDecimal parsing below rely on that.
        if (!binding.completeRegistrationButtonRegistration.isEnabled) {
            // Ignore the request while the form data is not valid
            return
        }

        // Shown before the request; hidden by the update-result observer on success or by
        // showCompleteRegistrationError on failure.
        binding.loadingProgressBarRegistration.show()

        // Every field is wrapped in UpdateValue.Value, so all of them are sent. Body weight
        // becomes a one-entry list stamped with the current time: text "72.5" gives BigDecimal
        // 72.5 dated now. The sport list holds only the one selected sport, and the name falls
        // back to "-" only when the field's text is null.
        val updateVitruveUserData =
            UpdateVitruveUserData(
                name = UpdateValue.Value(binding.nameTextFieldRegistration.text?.toString() ?: "-"),
                weights = UpdateValue.Value(
                    listOf(
                        BodyWeight(
                            date = Calendar.getInstance().time,
                            value = BigDecimal(binding.bodyWeightTextFieldRegistration.text.toString())
                        )
                    )
                ),
                preferredSystemOfMeasurement = UpdateValue.Value(
                    value = selectedSystemOfMeasurement!!
                ),
                height = UpdateValue.Value(
                    value = BigDecimal(binding.heightTextFieldRegistration.text.toString())
                ),
                profileType = UpdateValue.Value(
                    value = selectedProfileType!!
                ),
                gender = UpdateValue.Value(
                    value = selectedGender ?: UserGender.OTHER
                ),
                sports = UpdateValue.Value(
                    value = listOf(
                        selectedSport!!
                    )
                )
            )

            // The outcome arrives through registrationViewModel.updateUser and is handled in
            // observeUpdateUserResult.
            registrationViewModel.updateUser(updateVitruveUserData)
    }

    private fun completeRegistration() {
        // Same check as in updateUser: the non-null assertions below depend on the button being
        // enabled only for a fully valid form.
        if (!binding.completeRegistrationButtonRegistration.isEnabled) {
            // Ignore the request while the form data is not valid
            return
        }

        // Show loading indicator
        binding.loadingProgressBarRegistration.show()

        // Unlike updateUser, height and weight are passed as raw strings and the view model does
        // the parsing; the outcome comes back through registrationResult.
        registrationViewModel.completeRegistration(
            binding.nameTextFieldRegistration.text?.toString() ?: "-",
            selectedSystemOfMeasurement!!,
            binding.heightTextFieldRegistration.text!!.toString(),
            binding.bodyWeightTextFieldRegistration.text!!.toString(),
            selectedProfileType!!,
            selectedGender!!,
            selectedSport!!
        )
    }
    //endregion

    //region System of measurement selection
    /**
     * Sets up the system of measurement menu. The user can only select one item from the List
     */
    private fun setUpAutocompleteSystemOfMeasurementTextField() {
        // Gets items from the string array
        val systemOfMeasurementArray = ResourcesCompat(this).getStrings(R.array.system_of_measurement_array)

        // Setup adapter for the dropdown menu
        val autocompleteAdapter = ArrayAdapter(
            this,
            R.layout.item_autocomplete,
            systemOfMeasurementArray.mapIndexed { index: Int, item: String ->
                DropDownMenuItem(item, index)
            }
        )

        // Each row is a DropDownMenuItem whose id is its position in the string array, and
        // SystemOfMeasurementByIndex maps that position back to a value. The array order must
        // therefore match that mapping.
        binding.systemOfMeasurementTextFieldRegistration.setAdapter(autocompleteAdapter)

        // Hide the keyboard when the field is clicked
        binding.systemOfMeasurementTextFieldRegistration.setOnClickListener {
            // The field is only for picking from the list, so tapping it hides the soft keyboard.
            hideKeyboard(it)
        }

        // Hide keyboard when the item is selected
        binding.systemOfMeasurementTextFieldRegistration.setOnItemClickListener { parent, _, position, _ ->
            hideKeyboard(binding.systemOfMeasurementTextFieldRegistration)

            // If the row is not a DropDownMenuItem, or the mapper returns null for its id, the
            // selection becomes null, and that null is still forwarded to the view model.
            val adapter = parent.getItemAtPosition(position) as? DropDownMenuItem
            selectedSystemOfMeasurement = adapter?.let {
                val systemOfMeasurement = SystemOfMeasurementByIndex.create(it.id)
                systemOfMeasurement?.systemOfMeasurement
            }
            Log.d(TAG, selectedSystemOfMeasurement.toString())
            // The system observer reacts by switching the unit hints and validating any height and
            // weight text again.
            registrationViewModel.systemOfMeasurementStateChanged(selectedSystemOfMeasurement)
        }
    }
    //endregion

    //region Profile type selection
    /**
     * Sets up the profile type menu. The user can only select one item from the List
     */
    private fun setUpAutocompleteProfileTypeTextField() {
        // Gets items from the string array
        val profileTypeArray = ResourcesCompat(this).getStrings(R.array.profile_type_array)

        // Setup adapter for the dropdown menu
        val autocompleteAdapter = ArrayAdapter(
            this,
            R.layout.item_autocomplete,
            profileTypeArray.mapIndexed { index: Int, item: String ->
                DropDownMenuItem(item, index)
            }
        )

        // Rows carry their array position as id, which ProfileTypeByIndex turns back into a
        // UserProfileType, so profile_type_array must follow that mapping.
        binding.profileTypeTextFieldRegistration.setAdapter(autocompleteAdapter)

        // Hide the keyboard when the field is clicked
        binding.profileTypeTextFieldRegistration.setOnClickListener {
            // Tapping the picker field hides the soft keyboard, as for the other dropdowns.
            hideKeyboard(it)
        }

        // Hide keyboard when the item is selected
        binding.profileTypeTextFieldRegistration.setOnItemClickListener { parent, _, position, _ ->
            hideKeyboard(binding.profileTypeTextFieldRegistration)

            // A row that is not a DropDownMenuItem, or an id the mapper does not recognise, leaves
            // the profile type null.
            val adapter = parent.getItemAtPosition(position) as? DropDownMenuItem
            selectedProfileType = adapter?.let {
                val userProfileType = ProfileTypeByIndex.create(it.id)
                userProfileType?.profileType
            }
            Log.d(TAG, selectedProfileType.toString())
            // Forwarding even a null selection lets the view model publish the matching state,
            // which the profile type observer renders.
            registrationViewModel.profileTypeStateChanges(selectedProfileType)
        }
    }
    //endregion

    //region Gender type selection
    /**
     * Sets up the gender menu. The user can only select one item from the List
     */
    private fun setUpAutocompleteGenderTypeTextField() {
        // Gets items from the string array
        val genderTypeArray = ResourcesCompat(this).getStrings(R.array.user_gender_array)

        // Setup adapter for the dropdown menu
        val autocompleteAdapter = ArrayAdapter(
            this,
            R.layout.item_autocomplete,
            genderTypeArray.mapIndexed { index: Int, item: String ->
                DropDownMenuItem(item, index)
            }
        )

        // Rows carry their array position as id for UserGenderByIndex, so user_gender_array must
        // follow that mapping.
        binding.genderTextFieldRegistration.setAdapter(autocompleteAdapter)

        // Hide the keyboard when the field is clicked
        binding.genderTextFieldRegistration.setOnClickListener {
            // Tapping the picker field hides the soft keyboard, as for the other dropdowns.
            hideKeyboard(it)
        }

        // Hide keyboard when the item is selected
        binding.genderTextFieldRegistration.setOnItemClickListener { parent, _, position, _ ->
            hideKeyboard(binding.genderTextFieldRegistration)

            // A row that is not a DropDownMenuItem, or an id the mapper does not recognise, leaves
            // the gender null.
            val adapter = parent.getItemAtPosition(position) as? DropDownMenuItem
            selectedGender = adapter?.let {
                val userGender = UserGenderByIndex.create(it.id)
                userGender?.gender
            }

            Log.d(TAG, selectedGender.toString())
            // The gender observer renders the resulting state and updates the button.
            registrationViewModel.genderStateChanges(selectedGender)
        }
    }
    //endregion

    //region sports selection
    /**
     * Sets up the sports menu. The user can search for an item
     */
    private fun setUpAutocompleteSportsTextField() {
        // Gets items from the string array
        val sportsTypeArray = ResourcesCompat(this).getStrings(R.array.user_sports_array)

        // Setup adapter for the dropdown menu
        val autocompleteSportsAdapter = ArrayAdapter(
            this,
            R.layout.item_autocomplete,
            sportsTypeArray.mapIndexed { index: Int, item: String ->
                DropDownMenuItem(item, index)
            }
        )

        // Read once during setup; "es" makes the lookup below use Spanish names, and any other
        // value uses English.
        val language = registrationViewModel.currentLanguage()

        // The adapter filters rows as the user types. Picking a row only hides the keyboard here,
        // because the text the pick writes into the field fires the watcher that resolves the
        // sport.
        binding.sportTextFieldRegistration.setAdapter(autocompleteSportsAdapter)

        // Hide keyboard when the item is selected
        binding.sportTextFieldRegistration.setOnItemClickListener { _, _, _, _ ->
            hideKeyboard(binding.sportTextFieldRegistration)
        }

        // On text change, resolve the selected sport from the typed text after a short delay
        binding.sportTextFieldRegistration.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Cancelling drops the lookup scheduled by the previous keystroke, and a cancelled
                // Timer cannot schedule again, so a new one replaces it. Typing "Ru" and then
                // "Run" within 300 ms resolves only "Run".
                newSportTextFieldTimer.cancel()
                newSportTextFieldTimer = Timer()

                val timerTask = object : TimerTask() {
                    override fun run() {
                        // Runs on the Timer's background thread. The sport is resolved from the
                        // typed text through the language-specific create call, and text it does
                        // not match gives null through ?.sport.
                        val sport = if (language == "es") SpanishSportByIndex.create(
                            s.toString(),
                            this@CompleteUserRegistrationActivity
                        )?.sport else EnglishSportByIndex.create(
                            s.toString(),
                            this@CompleteUserRegistrationActivity
                        )?.sport
                        Log.d(TAG, sport.toString())
                        // The result is stored and handed to the view model on the UI thread, so
                        // its form-state observers, which change views, also run there.
                        runOnUiThread {
                            selectedSport = sport
                            registrationViewModel.sportStateChanges(selectedSport)
                        }
                    }
                }

                // Fires 300 ms after the last change; any further change before then cancels it
                // through the lines above.
                newSportTextFieldTimer.schedule(timerTask, 300)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}

        })

        // Done on the keyboard submits like the button, but only when the button is enabled.
        // Returning false leaves the event unconsumed, so the default Done handling still runs.
        binding.sportTextFieldRegistration.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (binding.completeRegistrationButtonRegistration.isEnabled) {
                    if (intentData.isUserRegistered) {
                        updateUser()
                    } else {
                        completeRegistration()
                    }
                }
            }
            false
        }
    }

    //endregion

    //region the api invite


    private fun getDataTeamInvitation() {
        // The loader stays up until the fetch result arrives in observeFetchUserResult, and back
        // is blocked meanwhile.
        binding.loadingProgressBarRegistration.show()
        registrationViewModel.fetchCurrentUser()
    }

    /**
     * Pre-fills only the values present on the fetched user; any field whose value is null keeps
     * what the login data or the user already put there. A null user changes nothing.
     */
    private fun setUpDataUserFromInvite(user: UserDataFromInvite?) {
        if (user == null) {
            return
        }

        binding.nameTextFieldRegistration.setTextIfNotNullOrEmpty(user.name)
        binding.heightTextFieldRegistration.setTextIfNotNullOrEmpty(user.height)
        binding.bodyWeightTextFieldRegistration.setTextIfNotNullOrEmpty(user.weight)
        // The system is applied after height and weight are filled, so the system observer
        // validates those texts again against it. Each dropdown value goes through a set* helper
        // that both shows the label and forwards the value to the view model.
        user.preferredSystemOfMeasurement?.let {
            setSystemOfMeasurementByIndex(it)
        }
        user.gender?.let {
            setGenderByIndex(it)
        }
        user.sport?.let {
            setSport(it)
        }
        user.profileType?.let {
            setProfileType(it)
        }
    }

    /**
     * The enum ordinal indexes the sports string array, so user_sports_array must list sports in
     * UserSport order; ordinal 3, for example, shows sportsTypeArray[3].
     */
    private fun setSport(sport: UserSport?) {
        if (sport == null) return

        val sportId = sport.ordinal

        val sportsTypeArray = ResourcesCompat(this).getStrings(
            R.array.user_sports_array
        )

        binding.apply {
            // Passing false sets the text without opening the dropdown filter. The text watcher
            // still fires, so 300 ms later the delayed lookup resolves the sport again from this
            // label and overwrites selectedSport.
            sportTextFieldRegistration.setText(sportsTypeArray[sportId], false)
            // Places the cursor after the label.
            sportTextFieldRegistration.setSelection(
                sportsTypeArray[sportId].length
            )
        }

        // Set right away so the sport state becomes valid without waiting for the delayed lookup.
        selectedSport = sport
        registrationViewModel.sportStateChanges(selectedSport)
    }

    /**
     * Same ordinal-to-label rule as setSport, applied to system_of_measurement_array; a null
     * system changes nothing.
     */
    private fun setSystemOfMeasurementByIndex(index: SystemOfMeasurement?) {
        if (index == null) {
            return
        }

        val systemTypeArray = ResourcesCompat(this).getStrings(
            R.array.system_of_measurement_array
        )

        val indexInt = index.ordinal

        binding.systemOfMeasurementTextFieldRegistration.apply {
            setText(systemTypeArray[indexInt], false)
            setSelection(indexInt)
        }
        // Forwarding triggers the system observer, which switches the unit hints and validates any
        // height or weight text again.
        selectedSystemOfMeasurement = index
        registrationViewModel.systemOfMeasurementStateChanged(selectedSystemOfMeasurement)
    }

    /**
     * The ordinal of the profile type indexes profile_type_array, so the array must follow
     * UserProfileType order.
     */
    private fun setProfileType(index: UserProfileType?) {
        if (index == null) {
            return
        }

        val indexInt = index.ordinal

        val profileTypeArray = ResourcesCompat(this).getStrings(
            R.array.profile_type_array
        )

        binding.apply {
            profileTypeTextFieldRegistration.setText(profileTypeArray[indexInt], false)
            profileTypeTextFieldRegistration.setSelection(
                indexInt
            )
        }
        selectedProfileType = index
        // Stored and forwarded like a dropdown pick, so the profile type observer and the button
        // state update.
        registrationViewModel.profileTypeStateChanges(selectedProfileType)
    }

    /**
     * The label index is the ordinal of the UserGenderByIndex value built from the gender, not
     * UserGender's own ordinal, so user_gender_array must follow UserGenderByIndex order.
     */
    private fun setGenderByIndex(gender: UserGender?) {
        gender ?: return

        val userGenderByIndex = UserGenderByIndex.create(
            gender
        )

        userGenderByIndex.let {
            val index = it.ordinal

            val genderArray = ResourcesCompat(this).getStrings(R.array.user_gender_array)

            binding.apply {
                genderTextFieldRegistration.setText(genderArray[index], false)
                genderTextFieldRegistration.setSelection(
                    index
                )
            }
            selectedGender = gender
            // Stores the gender itself, not the mapped value, and forwards it like a dropdown
            // pick.
            registrationViewModel.genderStateChanges(selectedGender)
        }
    }
    //endregion

    //region Form state validation
    /**
     * Observes the view model form validation state LiveData objects for any change. According to
     * the validation results, the UI gets updated.
     */
    private fun observeFormValidation() {
        // Observe name validation state
        registrationViewModel.nameFormState.observe(this) { validationState ->
            validationState.let {
                // Name uses the integer-range state. Valid clears the error, Error shows a fixed
                // message, and ValueError fills the message with the formatted minimum and
                // maximum.
                if (it is IntValueRangeFieldValidationState.Valid) {
                    binding.nameTextInputLayoutRegistration.let { editText ->
                        editText.error = null
                        editText.isErrorEnabled = false
                    }
                } else if (it is IntValueRangeFieldValidationState.Error) {
                    binding.nameTextInputLayoutRegistration.let { editText ->
                        editText.isErrorEnabled = true
                        editText.error = ResourcesCompat(this).getString(it.errorMessage)
                    }
                } else if (it is IntValueRangeFieldValidationState.ValueError) {
                    binding.nameTextInputLayoutRegistration.let { editText ->
                        editText.isErrorEnabled = true
                        editText.error = ResourcesCompat(this).getString(
                            it.errorMessage,
                            it.formattedMinimumValidValue,
                            it.formattedMaximumValidValue
                        )
                    }
                }

                // Checked after every state change in each observer, so the button follows the
                // combined validity of all seven fields.
                updateButtonState()
            }
        }

        // Observe system of measurement validation state
        registrationViewModel.systemOfMeasurementFormState.observe(this) { validationState ->
            validationState.let {
                // Only a Valid state changes the height and body weight hints; they switch to the
                // units of the chosen system.
                if (it is CompleteRegistrationFieldValidationState.Valid) {
                    binding.systemOfMeasurementTextInputLayoutRegistration.let { editText ->
                        editText.error = null
                        editText.isErrorEnabled = false
                    }

                    // METRIC shows cm and kg, IMPERIAL shows ft and lb, and null shows the plain
                    // labels without a unit.
                    when (selectedSystemOfMeasurement) {
                        SystemOfMeasurement.METRIC -> {
                            binding.heightTextInputLayoutRegistration.apply {
                                hint = ResourcesCompat(this@CompleteUserRegistrationActivity).getString(
                                    R.string.vitruve_height_unit, "cm"
                                )
                            }

                            binding.bodyWeightTextInputLayoutRegistration.apply {
                                hint = ResourcesCompat(this@CompleteUserRegistrationActivity).getString(
                                    R.string.vitruve_body_weight_unit, "kg"
                                )
                            }
                        }
                        SystemOfMeasurement.IMPERIAL -> {
                            binding.heightTextInputLayoutRegistration.apply {
                                hint = ResourcesCompat(this@CompleteUserRegistrationActivity).getString(
                                    R.string.vitruve_height_unit, "ft"
                                )
                            }

                            binding.bodyWeightTextInputLayoutRegistration.apply {
                                hint = ResourcesCompat(this@CompleteUserRegistrationActivity).getString(
                                    R.string.vitruve_body_weight_unit, "lb"
                                )
                            }
                        }
                        null -> {
                            binding.heightTextInputLayoutRegistration.apply {
                                hint = ResourcesCompat(this@CompleteUserRegistrationActivity).getString(
                                    R.string.vitruve_height
                                )
                            }

                            binding.bodyWeightTextInputLayoutRegistration.apply {
                                hint = ResourcesCompat(this@CompleteUserRegistrationActivity).getString(
                                    R.string.vitruve_body_weight
                                )
                            }
                        }
                    }
                } else if (it is CompleteRegistrationFieldValidationState.Error) {
                    // An Error state sets the error text and leaves the hints as they were.
                    binding.systemOfMeasurementTextInputLayoutRegistration.let { editText ->
                        editText.isErrorEnabled = true
                        editText.error = ResourcesCompat(this).getString(it.errorMessage)
                    }
                }

                // Whatever the state, non-empty height and weight are validated again with the
                // current system, because the view model validates them together with it. Empty
                // fields are skipped, so no error appears before the user types anything.
                binding.heightTextFieldRegistration.text?.let { value ->
                    if (value.isNotEmpty()) {
                        registrationViewModel.heightStateChanged(
                            selectedSystemOfMeasurement,
                            value.toString()
                        )
                    }
                }

                binding.bodyWeightTextFieldRegistration.text?.let { value ->
                    if (value.isNotEmpty()) {
                        registrationViewModel.bodyWeightStateChanged(
                            selectedSystemOfMeasurement,
                            value.toString()
                        )
                    }
                }

                updateButtonState()
            }
        }

        // Observe height validation state
        registrationViewModel.heightFormState.observe(this) { validationState ->
            validationState.let {
                // Height uses the decimal-range state. ValueError fills its message with the
                // formatted minimum, maximum and unit symbol, so the shown limits match the
                // current system.
                if (it is ValueRangeFieldValidationState.Valid) {
                    binding.heightTextInputLayoutRegistration.let { editText ->
                        editText.error = null
                        editText.isErrorEnabled = false
                    }
                } else if (it is ValueRangeFieldValidationState.Error) {
                    binding.heightTextInputLayoutRegistration.let { editText ->
                        editText.isErrorEnabled = true
                        editText.error = ResourcesCompat(this).getString(it.errorMessage)
                    }
                } else if (it is ValueRangeFieldValidationState.ValueError) {
                    binding.heightTextInputLayoutRegistration.let { editText ->
                        editText.isErrorEnabled = true
                        editText.error = ResourcesCompat(this).getString(
                            it.errorMessage,
                            it.formattedMinimumValidValue,
                            it.formattedMaximumValidValue,
                            it.unitSymbol
                        )
                    }
                }

                updateButtonState()
            }
        }

        // Observe body weight validation state
        registrationViewModel.bodyWeightFormState.observe(this) { validationState ->
            validationState.let {
                // Same three-way rendering as height, applied to the body weight field and
                // followed by a button update.
                if (it is ValueRangeFieldValidationState.Valid) {
                    binding.bodyWeightTextInputLayoutRegistration.let { editText ->
                        editText.error = null
                        editText.isErrorEnabled = false
                    }
                } else if (it is ValueRangeFieldValidationState.Error) {
                    binding.bodyWeightTextInputLayoutRegistration.let { editText ->
                        editText.isErrorEnabled = true
                        editText.error = ResourcesCompat(this).getString(it.errorMessage)
                    }
                } else if (it is ValueRangeFieldValidationState.ValueError) {
                    binding.bodyWeightTextInputLayoutRegistration.let { editText ->
                        editText.isErrorEnabled = true
                        editText.error = ResourcesCompat(this).getString(
                            it.errorMessage,
                            it.formattedMinimumValidValue,
                            it.formattedMaximumValidValue,
                            it.unitSymbol
                        )
                    }
                }

                updateButtonState()
            }
        }

        // Selection fields only have Valid and Error states; Valid clears the error and Error
        // shows the message resource it carries.
        registrationViewModel.profileTypeFormState.observe(this) { validationState ->
            validationState.let {
                if (it is CompleteRegistrationFieldValidationState.Valid) {
                    binding.profileTypeTextInputLayoutRegistration.let { editText ->
                        editText.error = null
                        editText.isErrorEnabled = false
                    }
                } else if (it is CompleteRegistrationFieldValidationState.Error) {
                    binding.profileTypeTextInputLayoutRegistration.let { editText ->
                        editText.isErrorEnabled = true
                        editText.error = ResourcesCompat(this).getString(it.errorMessage)
                    }
                }

                updateButtonState()
            }
        }

        // Same two-state rendering as profile type, for the gender field.
        registrationViewModel.genderFormState.observe(this) { validationState ->
            validationState.let {
                if (it is CompleteRegistrationFieldValidationState.Valid) {
                    binding.genderTextInputLayoutRegistration.let { editText ->
                        editText.error = null
                        editText.isErrorEnabled = false
                    }
                } else if (it is CompleteRegistrationFieldValidationState.Error) {
                    binding.genderTextInputLayoutRegistration.let { editText ->
                        editText.isErrorEnabled = true
                        editText.error = ResourcesCompat(this).getString(it.errorMessage)
                    }
                }

                updateButtonState()
            }
        }

        // Same two-state rendering, for the sport field; states come from both the delayed lookup
        // and setSport.
        registrationViewModel.sportFormState.observe(this) { validationState ->
            validationState.let {
                if (it is CompleteRegistrationFieldValidationState.Valid) {
                    binding.sportTextInputLayoutRegistration.let { editText ->
                        editText.error = null
                        editText.isErrorEnabled = false
                    }
                } else if (it is CompleteRegistrationFieldValidationState.Error) {
                    binding.sportTextInputLayoutRegistration.let { editText ->
                        editText.isErrorEnabled = true
                        editText.error = ResourcesCompat(this).getString(it.errorMessage)
                    }
                }

                updateButtonState()
            }
        }
    }

    /**
     * Enables the complete registration button if the form data is valid
     */
    private fun updateButtonState() {
        // Called from every form observer. A field whose LiveData has no value yet fails the is
        // check, so the button stays disabled until every state has been published as Valid.
        binding.completeRegistrationButtonRegistration.isEnabled = isDataValid()
    }

    /**
     * Checks if the current input data is valid or not
     *
     * @return true if the data is valid, false otherwise
     */
    private fun isDataValid() =
        registrationViewModel.nameFormState.value is IntValueRangeFieldValidationState.Valid &&
                registrationViewModel.systemOfMeasurementFormState.value is CompleteRegistrationFieldValidationState.Valid &&
                registrationViewModel.heightFormState.value is ValueRangeFieldValidationState.Valid &&
                registrationViewModel.bodyWeightFormState.value is ValueRangeFieldValidationState.Valid &&
                registrationViewModel.profileTypeFormState.value is CompleteRegistrationFieldValidationState.Valid &&
                registrationViewModel.genderFormState.value is CompleteRegistrationFieldValidationState.Valid &&
                registrationViewModel.sportFormState.value is CompleteRegistrationFieldValidationState.Valid

    //endregion

    //region Observe register result
    /**
     * Observes the registration result. A null result is ignored; otherwise the result of the
     * registration process gets evaluated.
     */
    private fun observeRegistrationResult() {
        // Null values are skipped. On success, analytics are sent first and the loader is hidden;
        // the Firebase token and SessionData from the result are registered as singletons before
        // the main menu starts with fromLogin = true.
        registrationViewModel.registrationResult.observe(this) { it ?: return@observe

            // Evaluates the result of the registration process
            if (it is CompleteRegistrationResult.Success) {
                // Send analytics record
                sendAnalyticsEvents(it)

                // Hide loading indicator
                binding.loadingProgressBarRegistration.hide()

                // Start MainMenuActivity since the user is logged in
                val mainMenuActivityIntent =
                    MainMenuActivityIntent(this, MainMenuActivityIntent.Data(fromLogin = true))
                val sessionDataInfo = it.sessionDataInfo
                // Registered before startActivity so the main menu can resolve the token and
                // session as singletons.
                registerSingleton(FirebaseToken::class) {
                    FirebaseToken(sessionDataInfo.token)
                }
                val sessionData = SessionData(
                    sessionDataInfo.uid,
                    sessionDataInfo.currentEmail,
                    sessionDataInfo.user
                )
                registerSingleton(SessionData::class) {
                    sessionData
                }
                startActivity(mainMenuActivityIntent)
            } else if (it is CompleteRegistrationResult.InvalidUserData) {
                // Only invalid user data closes this screen, once the error is dismissed. Every
                // other failure keeps the form open so the user can submit again.
                showCompleteRegistrationError(it.errorMessage) {
                    // Close the activity and return to the caller activity
                    finish()
                }
            } else if (it is CompleteRegistrationResult.UnknownNetworkError) {
                showCompleteRegistrationError(it.errorMessage)
            } else if (it is CompleteRegistrationResult.ConnectionError) {
                showCompleteRegistrationError(it.errorMessage)
            } else if (it is CompleteRegistrationResult.CreateUserError) {
                showCompleteRegistrationError(it.errorMessage)
            } else if (it is CompleteRegistrationResult.AuthenticationError) {
                showCompleteRegistrationError(it.errorMessage)
            } else if (it is CompleteRegistrationResult.InvalidResponse) {
                showCompleteRegistrationError(it.errorMessage)
            } else if (it is CompleteRegistrationResult.OtherError) {
                showCompleteRegistrationError(it.errorMessage)
            }
        }
    }

    private fun observeUpdateUserResult() {
        // Null values are skipped. On success, token, uid and email come from the intent's login
        // data, not from the result; a success without an updated user just finishes, without
        // opening the main menu.
        registrationViewModel.updateUser.observe(this) { result ->
            result ?: return@observe

            if (result is UpdateUserResult.Success) {
                // Send analytics record
                sendAnalyticsEvents(result)

                // Hide loading indicator
                binding.loadingProgressBarRegistration.hide()

                // Start MainMenuActivity since the user is logged in
                val updatedUser = result.updatedUser

                // A returned user is needed to build SessionData, so only then are the singletons
                // registered and the main menu started.
                if (updatedUser != null) {
                    val mainMenuActivityIntent =
                        MainMenuActivityIntent(
                            this,
                            MainMenuActivityIntent.Data(fromLogin = true)
                        )

                    registerSingleton(FirebaseToken::class) {
                        FirebaseToken(intentData.userLoginData.token)
                    }

                    val sessionData = SessionData(
                        intentData.userLoginData.uid,
                        intentData.userLoginData.email,
                        updatedUser
                    )

                    registerSingleton(SessionData::class) {
                        sessionData
                    }

                    startActivity(mainMenuActivityIntent)
                } else {
                    finish()
                }
            } else if (result is UpdateUserResult.AuthenticationError) {
                showCompleteRegistrationError(result.errorMessage)
            } else if (result is UpdateUserResult.InvalidResponse) {
                showCompleteRegistrationError(result.errorMessage)
            } else if (result is UpdateUserResult.InvalidUserData) {
                showCompleteRegistrationError(result.errorMessage)
            } else if (result is UpdateUserResult.UnknownNetworkError) {
                showCompleteRegistrationError(result.errorMessage)
            } else if (result is UpdateUserResult.ConnectionError) {
                showCompleteRegistrationError(result.errorMessage)
            } else if (result is UpdateUserResult.OtherError) {
                showCompleteRegistrationError(result.errorMessage)
            } else if (result is UpdateUserResult.UpdateUserError) {
                showCompleteRegistrationError(result.errorMessage)
            }
        }
    }

    private fun observeFetchUserResult() {
        // Hides the loader shown by getDataTeamInvitation for any result, null included, then
        // pre-fills the form from it.
        registrationViewModel.fetchUserResult.observe(this) { result ->
            // Hide loading indicator
            binding.loadingProgressBarRegistration.hide()

            setUpDataUserFromInvite(result)
        }
    }

    /**
     * Hides the loading indicator and displays an error with the specified message.
     *
     * @param errorMessage the ID of the error string message
     * @param onDismiss called when the error is dismissed
     */
    private fun showCompleteRegistrationError(
        errorMessage: Int,
        onDismiss: (() -> Unit)? = null
    ) {
        // Hide loading indicator
        binding.loadingProgressBarRegistration.hide()

        // Show error
        showError(
            errorMessage,
            onDismiss = { onDismiss?.invoke() },
            onShow = null
        )
    }
    //endregion

    //region Analytics events tracking
    /**
     * Sends the registration events and the user properties to the analytics reports.
     */
    private fun sendAnalyticsEvents(registrationResult: CompleteRegistrationResult.Success) {
        // Sends the completion event, then the two fixed properties (multi-account and encoder,
        // both false), then user properties taken from the registered user in the result.
        sendCompleteUserRegistrationRecordToAnalytics()
        sendMultiAccountRecordToAnalytics()
        sendWithEncoderRecordToAnalytics()
        sendUserProfileTypeRecordToAnalytics(
            registrationResult.sessionDataInfo.user.profileType
        )
        sendUserGenderRecordToAnalytics(registrationResult.sessionDataInfo.user.gender)
        sendUserHeightRecordToAnalytics(registrationResult.sessionDataInfo.user.height)
        // The current weight's value is formatted as kilograms by the view model before being
        // recorded.
        sendUserWeightRecordToAnalytics(registrationResult.sessionDataInfo.user.getCurrentWeight().value)
        sendMeanVelocityMetricRecordToAnalytics()
        sendUserSportsRecordToAnalytics(registrationResult.sessionDataInfo.user.sports)
        // Only METRIC and IMPERIAL record a weight unit, as "kg" or "lb"; any other value records
        // nothing.
        when (registrationResult.sessionDataInfo.user.preferredSystemOfMeasurement) {
            SystemOfMeasurement.METRIC -> sendUserWeightMetricRecordToAnalytics("kg")
            SystemOfMeasurement.IMPERIAL -> sendUserWeightMetricRecordToAnalytics("lb")
            else -> {}
        }
    }

    /**
     * Sends the registration events and, if the user was updated, the user properties to the
     * analytics reports.
     */
    private fun sendAnalyticsEvents(registrationResult: UpdateUserResult.Success) {
        // The event and the two fixed properties are always sent; the user properties below need a
        // returned user.
        sendCompleteUserRegistrationRecordToAnalytics()
        sendMultiAccountRecordToAnalytics()
        sendWithEncoderRecordToAnalytics()

        val updatedUser = registrationResult.updatedUser

        // Without an updated user, only the completion event and the two fixed properties are
        // recorded.
        if (updatedUser != null) {
            sendUserProfileTypeRecordToAnalytics(updatedUser.profileType)
            sendUserGenderRecordToAnalytics(updatedUser.gender)
            sendUserHeightRecordToAnalytics(updatedUser.height)
            sendUserWeightRecordToAnalytics(updatedUser.getCurrentWeight().value)
            sendMeanVelocityMetricRecordToAnalytics()
            sendUserSportsRecordToAnalytics(updatedUser.sports)

            // Same unit mapping as the registration overload: "kg", "lb" or nothing.
            when (updatedUser.preferredSystemOfMeasurement) {
                SystemOfMeasurement.METRIC -> sendUserWeightMetricRecordToAnalytics("kg")
                SystemOfMeasurement.IMPERIAL -> sendUserWeightMetricRecordToAnalytics("lb")
                else -> {}
            }
        }
    }

    /**
     * Logs event in the analytics board to report when the user has completed the registration
     * data.
     */
    private fun sendCompleteUserRegistrationRecordToAnalytics() {
        // Sent with an empty Bundle, so the event carries no parameters.
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.REGISTER_USER_DATA_COMPLETE_EVENT.title,
            Bundle()
        )
    }

    /**
     * Logs multi-account property in the analytics board with false.
     */
    private fun sendMultiAccountRecordToAnalytics() {
        // The boolean is written as the string "false", since Firebase user properties are
        // strings.
        firebaseAnalytics.setUserProperty(
            FirebaseAnalyticsEventsName.MULTI_ATHLETE_USER_EVENT.title,
            false.toString()
        )
    }

    /**
     * Logs with encoder property in the analytics board with false.
     */
    private fun sendWithEncoderRecordToAnalytics() {
        // Also recorded as the string "false" for every user completing this screen.
        firebaseAnalytics.setUserProperty(
            FirebaseAnalyticsEventsName.WITH_ENCODER_EVENT.title,
            false.toString()
        )
    }

    /**
     * Logs user properties in the analytics board.
     */
    private fun sendUserProfileTypeRecordToAnalytics(profileType: UserProfileType) {
        // The rawValue of the profile type is the recorded string.
        firebaseAnalytics.setUserProperty(
            FirebaseAnalyticsEventsName.USER_TYPE_EVENT.title,
            profileType.rawValue
        )
    }

    /**
     * Logs gender properties in the analytics board.
     */
    private fun sendUserGenderRecordToAnalytics(gender: UserGender) {
        // The rawValue of the gender is the recorded string.
        firebaseAnalytics.setUserProperty(
            FirebaseAnalyticsEventsName.GENDER_EVENT.title,
            gender.rawValue
        )
    }

    /**
     * Logs user height in the analytics board, formatted in centimetres.
     */
    private fun sendUserHeightRecordToAnalytics(height: BigDecimal) {
        // The view model formats the height as a centimetre string, whatever system the user
        // picked.
        firebaseAnalytics.setUserProperty(
            FirebaseAnalyticsEventsName.USER_HEIGHT_EVENT.title,
            registrationViewModel.formatHeightToCentimetres(height)
        )
    }

    /**
     * Logs user weight in the analytics board, formatted in kilograms.
     */
    private fun sendUserWeightRecordToAnalytics(weight: BigDecimal) {
        // The view model formats the weight as a kilogram string, whatever system the user picked.
        firebaseAnalytics.setUserProperty(
            FirebaseAnalyticsEventsName.USER_WEIGHT_EVENT.title,
            registrationViewModel.formatWeightToKilograms(weight)
        )
    }

    /**
     * Logs event in the analytics board to report when the user opened the registration.
     */
    private fun sendCompleteUserRegistrationOpenRecordToAnalytics() {
        // Called from onCreate, so every opening of the screen is counted, including recreations.
        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.COMPLETE_REGISTER_OPEN_EVENT.title,
            Bundle()
        )
    }

    private fun sendMeanVelocityMetricRecordToAnalytics() {
        // Records the constant MEAN_PROPULSIVE_VELOCITY rather than anything taken from the user.
        firebaseAnalytics.setUserProperty(
            FirebaseAnalyticsEventsName.MEAN_VELOCITY_METRIC_EVENT.title,
            MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY.rawValue
        )
    }

    private fun sendUserSportsRecordToAnalytics(selectedSports: List<UserSport>) {
        // Only the first sport is recorded; an empty list records nothing.
        if (selectedSports.isNotEmpty()) {
            firebaseAnalytics.setUserProperty(
                FirebaseAnalyticsEventsName.USER_SPORTS_EVENT.title,
                selectedSports.first().rawValue
            )
        }
    }

    private fun sendUserWeightMetricRecordToAnalytics(weight: String) {
        // Callers pass the unit symbol, "kg" or "lb", based on the user's preferred system.
        firebaseAnalytics.setUserProperty(
            FirebaseAnalyticsEventsName.USER_UNITY_OF_WEIGHT.title,
            weight
        )
    }
    //endregion

    companion object {
        //region Constants
        private const val TAG = "Registration"
        //endregion
    }
}
