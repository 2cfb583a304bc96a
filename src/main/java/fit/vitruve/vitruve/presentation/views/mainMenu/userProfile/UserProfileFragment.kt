/*
 * Shows the signed-in user's profile as read-only text fields and a round profile picture, all
 * filled from sessionData. onViewCreated runs every setUp method once. After an edit, the changed
 * user comes back through either the activity-result launcher or the EditUserBottomDialog
 * callback. Both paths register a new SessionData singleton, save the user through the view model,
 * run the setUp methods again and reload the picture once the Glide caches are cleared. The
 * options menu opens the editor or a dialog that shows the user id and can copy it, and the
 * log-out button asks for confirmation before ending the session. Work that finishes after the
 * view may be gone reads the nullable binding field instead of binding.
 */
package fit.vitruve.vitruve.presentation.views.mainMenu.userProfile

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.databinding.FragmentMainMenuUserProfileBinding
import fit.vitruve.vitruve.domain.models.user.User
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.ProfileTypeByIndex
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.models.completeRegistration.EnglishSportByIndex
import fit.vitruve.vitruve.presentation.models.completeRegistration.SpanishSportByIndex
import fit.vitruve.vitruve.presentation.models.completeRegistration.SystemOfMeasurementByIndex
import fit.vitruve.vitruve.presentation.models.completeRegistration.UserGenderByIndex
import fit.vitruve.vitruve.presentation.utils.GlideApp
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.VitruveFragment
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import fit.vitruve.vitruve.presentation.utils.extensions.fixImageQuality
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.editUserProfile.EditUserBottomDialog
import fit.vitruve.vitruve.presentation.views.login.LoginActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity

import kotlin.concurrent.thread

class UserProfileFragment : VitruveFragment() {

    /**
     * The view model provides persistence of the user, unit formatting, the encoded id, the
     * storage reference of the picture, and log-out.
     */
    private val userProfileViewModel: UserProfileViewModel by injectedViewModels()

    // This property is only valid between onCreateView and onDestroyView.
    private var _fragmentUserProfileBinding: FragmentMainMenuUserProfileBinding? = null
    /**
     * Throws a NullPointerException outside the view's lifetime, so code that runs after
     * asynchronous work reads _fragmentUserProfileBinding and checks it for null instead.
     */
    private val binding get() = _fragmentUserProfileBinding!!

    /**
     * Holds only the most recently created dialog, so that onDestroyView can dismiss it. A newer
     * dialog replaces the reference without dismissing the older one.
     */
    private var lastDialog: AlertDialog? = null

    /**
     * The cast throws ClassCastException if the fragment is hosted by any other activity.
     */
    private val mainMenuActivity: MainMenuBottomNavigationActivity
        get() = requireActivity() as MainMenuBottomNavigationActivity

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created. Results other than RESULT_OK are ignored completely.
     */
    private val reloadUserDataAfterUpdatingItLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // as? gives null when the extra is missing or is not a User, and then the text fields are
        // left unchanged.
        val updatedUser = result.data?.getSerializableExtra("updatedUser") as? User
        // May be null on its own, so the user and the picture are updated independently.
        val updatedUserImageArrayByte = result.data?.getByteArrayExtra("updatedUserImage")
        if (updatedUser != null) {
            // SessionData is replaced by a copy holding the updated user. It must be registered
            // before the setUp calls, because each of them reads sessionData again.
            val sessionDataWithUpdatedUser = sessionData.copy(user = updatedUser)
            registerSingleton(SessionData::class) { sessionDataWithUpdatedUser }
            // sessionData is read after registration, so the user saved to disk is the
            // updated one.
            userProfileViewModel.setUserFromDiskFor(sessionData.user.id, sessionData.user)
            setUpNameTextField()
            setUpProfileTypeTextField()
            setUpMainVelocityMetricTextField()
            setUpSystemOfMeasurementTextField()
            setUpGenderTextField()
            setUpBodyWeight()
            setUpHeight()
            setUpSportTextField()
        }

        // New image bytes take priority. Without them, an updated user with no picture path falls
        // back to the default icon. An updated user that still has a path keeps the picture
        // already shown.
        if (updatedUserImageArrayByte != null) {
            // Glide requires clearDiskCache to run off the main thread. The picture is loaded only
            // once the disk cache is empty, so the load below cannot pick up the previous picture
            // from disk.
            val glide = GlideApp.get(requireActivity())
            // A plain background thread is started for each image update.
            thread {
                glide.clearDiskCache()
                // If the fragment has been detached, activity is null, so nothing is posted and
                // neither the memory clear nor the load happens.
                activity?.runOnUiThread {
                    // Glide requires clearMemory to run on the main thread, so it is posted back
                    // there from the worker thread.
                    glide.clearMemory()

                    // By the time this runs the view may have been destroyed, and reading binding
                    // would then crash.
                    val currentBinding = _fragmentUserProfileBinding
                    if (currentBinding != null) {
                        GlideApp.with(this).load(updatedUserImageArrayByte).fixImageQuality().circleCrop()
                            .into(currentBinding.profilePictureUserProfile)
                    }
                }
            }
        } else if (updatedUser != null && updatedUser.profilePicturePath == null) {
            // This runs synchronously inside the callback, while the view is still alive, so
            // binding is read directly.
            GlideApp.with(this).load(R.drawable.ic_user).fixImageQuality().into(binding.profilePictureUserProfile)
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _fragmentUserProfileBinding = FragmentMainMenuUserProfileBinding.inflate(
                inflater,
                container,
                false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        setUpUi()
    }

    private fun setUpUi() {
        // onViewCreated already runs on the main thread, so runOnUiThread runs the block at once
        // rather than posting it. The email and the log-out button are set up only here, and are
        // not refreshed after an edit.
        requireActivity().runOnUiThread {
            setUpEmailTextField()
            setUpNameTextField()
            setUpSystemOfMeasurementTextField()
            setUpGenderTextField()
            setUpProfileTypeTextField()
            setUpMainVelocityMetricTextField()
            setUpBodyWeight()
            setUpHeight()
            setUpSportTextField()
            setUpUserProfilePicture()

            setUpLogOutButton()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The dialog is dismissed before the binding is released, so no dialog window outlives the
        // view it was opened from.
        lastDialog?.dismiss()
        _fragmentUserProfileBinding = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Clear the toolbar subtitle
        mainMenuActivity.supportActionBar?.subtitle = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.user_profile_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The two menu ids handled here return true. Any other id returns false so that other
        // handlers still receive the item.
        when(item.itemId) {
            R.id.edit_settings_user_profile -> {
                openEditSettings()
            }
            R.id.user_id_user_profile -> {
                sendUserTappedIdRecordToAnalytics()
                // The id shown and copied is the view model's encoded form of the user id, not the
                // raw id.
                val currentUserId = userProfileViewModel.encodedId(sessionData.user.id)

                lastDialog = VitruveAlertDialogBuilder(requireActivity())
                    .setMessage(
                        ResourcesCompat(requireContext()).getString(
                            R.string.vitruve_user_id_message,
                            currentUserId
                        )
                    )
                    .setNeutralButton(android.R.string.ok) { _, _ -> }
                    .setPositiveButton(android.R.string.copy) { _, _ ->
                        val clipboard =
                            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The clip's label comes from a string resource, and its text is the
                        // encoded id.
                        val clip: ClipData = ClipData.newPlainText(
                            ResourcesCompat(requireContext()).getString(
                                R.string.vitruve_user_id_clipboard_description
                            ), currentUserId
                        )
                        clipboard.setPrimaryClip(clip)
                    }
                    .create()

                lastDialog?.show()
            }
            else -> return false
        }

        return true
    }

    private fun setUpEmailTextField() {
        binding.emailTextInputLayoutUserProfile.isHintAnimationEnabled = false
        // The email comes from sessionData.currentEmail, not from the user object.
        binding.emailTextFieldUserProfile.setText(sessionData.currentEmail)
    }

    private fun setUpNameTextField() {
        binding.nameTextViewUserProfile.setText(sessionData.user.getFullName())
    }

    private fun setUpSystemOfMeasurementTextField() {
        // The enum's ordinal is used as the index into system_of_measurement_array, so the enum
        // constants must stay in the same order as the array entries.
        val index = SystemOfMeasurementByIndex.create(sessionData.user.preferredSystemOfMeasurement).ordinal
        val systemOfMeasurementDescription = ResourcesCompat(requireContext()).getStringArrayElement(
                R.array.system_of_measurement_array,
                index
        )

        binding.systemOfMeasurementTextInputLayoutUserProfile.isHintAnimationEnabled = false
        binding.systemOfMeasurementTextFieldUserProfile.setText(systemOfMeasurementDescription)
    }

    private fun setUpGenderTextField() {
        // Like the measurement field, the ordinal indexes user_gender_array, so the enum order and
        // the array order must match.
        val userGenderIndex = UserGenderByIndex.create(sessionData.user.gender).ordinal

        val userGenderDescription = ResourcesCompat(requireContext()).getStringArrayElement(
                R.array.user_gender_array,
                userGenderIndex
        )

        binding.genderTextInputLayoutUserProfile.isHintAnimationEnabled = false
        binding.genderTextFieldUserProfile.setText(userGenderDescription)
    }

    private fun setUpProfileTypeTextField() {
        // The ordinal indexes profile_type_array, so adding or reordering ProfileTypeByIndex
        // constants needs the same change in the array.
        val profileTypeIndex = ProfileTypeByIndex.create(sessionData.user.profileType).ordinal

        val profileTypeDescription = ResourcesCompat(requireContext()).getStringArrayElement(
                R.array.profile_type_array,
                profileTypeIndex
        )


        binding.profileTypeTextInputLayoutUserProfile.isHintAnimationEnabled = false
        binding.profileTypeTextFieldUserProfile.setText(profileTypeDescription)
    }

    private fun setUpMainVelocityMetricTextField() {
        binding.mainVelocityMetricTextInputLayoutUserProfile.isHintAnimationEnabled = false
        binding.mainVelocityMetricTextFieldUserProfile.setText(
            ResourcesCompat(requireContext()).getString(
                when (sessionData.user.mainVelocityMetric) {
                    MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> R.string.vitruve_mean_propulsive_velocity_description
                    MainVelocityMetric.AVERAGE_VELOCITY -> R.string.vitruve_mean_velocity_long
                }
            )
        )
    }

    private fun setUpBodyWeight() {
        // Only the numeric value of the current weight is passed, wrapped as an SI weight, and the
        // view model formats it with its unit symbol.
        val currentBodyWeight = sessionData.user.getCurrentWeight()
        val weightTextForTextView = userProfileViewModel.convertAndFormat(
                unitWithValue = UnitWithValue.SIWeight(value = currentBodyWeight.value),
                includeSymbol = true
        )
        binding.bodyWeightTextInputLayoutUserProfile.isHintAnimationEnabled = false
        binding.bodyWeightTextFieldUserProfile.setText(weightTextForTextView)
    }

    private fun setUpHeight() {
        // Height is also passed as an SI length and formatted with its unit symbol.
        val currentHeight = sessionData.user.height
        val heightTextForTextView = userProfileViewModel.convertAndFormat(
                unitWithValue = UnitWithValue.SILength(value = currentHeight),
                includeSymbol = true
        )
        binding.heightTextInputLayoutUserProfile.isHintAnimationEnabled = false
        binding.heightTextFieldUserProfile.setText(heightTextForTextView)
    }

    private fun setUpSportTextField() {
        // Only the code "es" selects the Spanish mapping, and every other language uses the
        // English one. Both ordinals index the same user_sports_array.
        val currentLanguage = userProfileViewModel.currentLanguage()
        val currentUserSports = sessionData.user.sports
        val userSportsDescriptions = arrayListOf<String>()

        // With an empty sports list, the field is set to an empty string.
        currentUserSports.forEach { userSport ->
            val index = if (currentLanguage == "es")
                SpanishSportByIndex.create(userSport).ordinal
            else
                EnglishSportByIndex.create(userSport).ordinal

            val sportDescription = ResourcesCompat(requireContext()).getStringArrayElement(
                    R.array.user_sports_array,
                    index
            )

            userSportsDescriptions.add(sportDescription)
        }

        binding.sportTextInputLayoutUserProfile.isHintAnimationEnabled = false
        // The user can practice several sports, so they are shown as a comma separated list
        binding.sportTextFieldUserProfile.setText(userSportsDescriptions.joinToString(", "))
    }

    private fun setUpLogOutButton() {
        binding.logOutButtonUserProfile.setOnClickListener { logOutAction() }
    }

    private fun setUpUserProfilePicture() {
        // A null path shows the default icon without circle cropping. Otherwise the view model's
        // image reference is loaded with the icon as placeholder.
        val optionalProfilePicturePath = sessionData.user.profilePicturePath
        val emptyUserImage = ResourcesCompat(requireContext()).getDrawable(R.drawable.ic_user)
        if (optionalProfilePicturePath == null) {
            GlideApp.with(this)
                    .load(emptyUserImage)
                    .fixImageQuality()
                    .into(binding.profilePictureUserProfile)
        } else {
            // Handle with the picture path
            GlideApp.with(this)
                    .load(userProfileViewModel.userProfileImageReference(optionalProfilePicturePath))
                    .fixImageQuality()
                    .skipMemoryCache(true)
                    .circleCrop()
                    .placeholder(emptyUserImage)
                    .into(binding.profilePictureUserProfile)
        }
    }

    /**
     * This follows the same refresh flow as the result launcher, but the data arrives through the
     * bottom dialog's callback instead of an Intent. The analytics instance comes from the hosting
     * activity, so the same cast requirement applies.
     */
    private fun openEditSettings() = EditUserBottomDialog.show(
        fm = childFragmentManager,
        firebaseAnalytics = (activity as MainMenuBottomNavigationActivity).firebaseAnalytics
    ) { updatedUser, updatedUserImageArrayByte ->
        if (updatedUser != null) {
            // Registration must come before saving and the setUp calls, because each of those
            // reads sessionData again and must see the updated user.
            val sessionDataWithUpdatedUser = sessionData.copy(user = updatedUser)
            registerSingleton(SessionData::class) { sessionDataWithUpdatedUser }
            userProfileViewModel.setUserFromDiskFor(sessionData.user.id, sessionData.user)
            setUpNameTextField()
            setUpProfileTypeTextField()
            setUpMainVelocityMetricTextField()
            setUpSystemOfMeasurementTextField()
            setUpGenderTextField()
            setUpBodyWeight()
            setUpHeight()
            setUpSportTextField()
        }

        if (updatedUserImageArrayByte != null) {
            val glide = GlideApp.get(requireActivity())
            // clearDiskCache runs off the main thread, and the load waits until it finishes so the
            // old picture cannot come back from disk.
            thread {
                glide.clearDiskCache()
                activity?.runOnUiThread {
                    glide.clearMemory()
                    // The view may have been destroyed while the cache was being cleared, so the
                    // nullable field is checked instead of binding.
                    val currentBinding = _fragmentUserProfileBinding
                    if (currentBinding != null) {
                        GlideApp.with(this).load(updatedUserImageArrayByte).fixImageQuality().circleCrop()
                            .into(currentBinding.profilePictureUserProfile)
                    }
                }
            }
        } else if (updatedUser != null && updatedUser.profilePicturePath == null) {
            // An update that removed the picture path falls back to the default icon. It runs
            // synchronously, so binding is still valid.
            GlideApp.with(this).load(R.drawable.ic_user).fixImageQuality().into(binding.profilePictureUserProfile)
        }
    }

    private fun logOutAction() {
        // Only the positive button starts log-out, and cancelling just dismisses the dialog.
        lastDialog = VitruveAlertDialogBuilder(requireActivity())
                .setTitle(R.string.vitruve_attention)
                .setMessage(R.string.vitruve_log_out_action_message)
                .setPositiveButton(R.string.vitruve_log_out) { _, _ ->
                    userProfileViewModel.logOut(requireContext()) {
                        // on session closed
                        userProfileViewModel.clearCache()
                        // Runs in the view model's session-closed callback, after the cache is
                        // cleared and before the analytics event and the activity change.
                        userProfileViewModel.disconnectEncoders()
                        sendUserLogOutRecordToAnalytics()

                        // We need to check from where was called this activity
                        if (mainMenuActivity.intentData.fromLogin) {
                            // We've been called from the login activity
                            requireActivity().finish()
                        } else {
                            // Not launched from the login, so open it

                            requireActivity().startActivity(Intent(requireActivity(), LoginActivity::class.java))
                            // The main menu finishes after starting LoginActivity, so pressing
                            // back does not return to the signed-out profile.
                            requireActivity().finish()
                        }
                    }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .setIcon(R.drawable.ic_baseline_warning_24)
                .create()
        lastDialog?.show()
    }

    private fun sendUserLogOutRecordToAnalytics() {
        val bundle = Bundle()
        // The event carries the session uid under the key "uid".
        bundle.putString("uid", sessionData.uid)

        (activity as MainMenuBottomNavigationActivity).firebaseAnalytics.logEvent(
                FirebaseAnalyticsEventsName.USER_SCREEN_LOG_OUT_EVENT.title,
                bundle
        )
    }

    /**
     * The tap on the id is recorded with an empty parameter bundle.
     */
    private fun sendUserTappedIdRecordToAnalytics() {
        (activity as MainMenuBottomNavigationActivity).firebaseAnalytics.logEvent(
                FirebaseAnalyticsEventsName.USER_SCREEN_ID_EVENT.title,
                Bundle())
    }

    companion object {
        private const val TAG = "UserProfile"
    }
}
