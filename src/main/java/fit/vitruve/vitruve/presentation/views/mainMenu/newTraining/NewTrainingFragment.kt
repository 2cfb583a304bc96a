/*
 * Shows the new-training screen: a start button that opens the exercise list, and a toolbar action
 * whose icon shows whether an encoder is connected and which opens an encoder selector dialog.
 * Bluetooth work in the view model is started in onResume, paused in onPause and cleaned up in
 * onDestroy. The view model's encoder-state LiveData drives icon changes and snackbars, and can
 * reconnect to the last encoder saved in preferences for the current user. Icon changes go through
 * the saved menu reference, so they do nothing until onCreateOptionsMenu has run.
 */
package fit.vitruve.vitruve.presentation.views.mainMenu.newTraining

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels

import com.google.android.material.snackbar.Snackbar

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.FragmentMainMenuNewTrainingBinding
import fit.vitruve.vitruve.presentation.models.NewTrainingEncoderState
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveFragment
import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.views.encoderSelector.EncoderSelectorDialogFragment
import fit.vitruve.vitruve.presentation.views.exercisesList.ExerciseIntentData
import fit.vitruve.vitruve.presentation.views.exercisesList.NewTrainingExercisesListActivityIntent
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity

class NewTrainingFragment : VitruveFragment() {
    /**
     * Backing field, nulled in onDestroyView so the binding is not held past the view's lifetime.
     */
    private var _binding: FragmentMainMenuNewTrainingBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any use outside that window throws.
     */
    private val binding: FragmentMainMenuNewTrainingBinding get() = _binding!!
    /**
     * Set in onCreateOptionsMenu; the icon helpers use safe calls, so updates made before the menu
     * exists are skipped.
     */
    private var menu: Menu? = null

    /**
     * Fragment-scoped and created lazily on first access through the factory, which resolves the
     * injected instance; it survives configuration changes.
     */
    private val newTrainingViewModel: NewTrainingViewModel by viewModels {
        ViewModelFactory {
            getInjected(NewTrainingViewModel::class)
        }
    }

    /**
     * The cast throws if the fragment is hosted by any other activity type.
     */
    private val mainMenuActivity get() = requireActivity() as MainMenuBottomNavigationActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears any subtitle on the shared action bar so this screen shows only the title.
        mainMenuActivity.supportActionBar?.subtitle = null
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMainMenuNewTrainingBinding.inflate(inflater, container, false)
        val root = binding.root

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpUi()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.new_training_menu, menu)
        this.menu = menu

        // Sets the starting icon from the current connection, before any state change arrives.
        if (newTrainingViewModel.hasConnectedEncoder()) {
            changeMenuItemToConnectedIcon()
        } else changeMenuItemToDisconnectedIcon()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.more_info_new_equation -> {
                // The tag check stops repeated taps from stacking dialogs; the same tag also
                // blocks auto-connect in observeEncoderState.
                if (parentFragmentManager.findFragmentByTag("EncoderSelectorDialogFragment") == null) {
                    sendBluetoothClickRecordToAnalytics()
                    val selectDialog =
                        EncoderSelectorDialogFragment.newInstance(sessionData.user.id)
                    selectDialog.show(
                        parentFragmentManager,
                        "EncoderSelectorDialogFragment"
                    )
                    // Commits the show transaction now, so selectDialog.dialog exists; otherwise
                    // the safe call below would skip setting the listener.
                    parentFragmentManager.executePendingTransactions()

                    selectDialog.dialog?.setOnDismissListener { dialogInterface ->
                        if (newTrainingViewModel.hasConnectedEncoder()) {
                            changeMenuItemToConnectedIcon()
                        } else {
                            changeMenuItemToDisconnectedIcon()
                        }
                        // Setting our own listener replaces the DialogFragment's own dismiss
                        // handling, so the call is forwarded here to let it finish dismissing.
                        selectDialog.onDismiss(dialogInterface)
                    }
                }
                // Reports the item as handled even when a dialog is already showing.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume and is paired with pauseBluetoothWork in onPause.
        newTrainingViewModel.startBluetoothWork(true, requireActivity())

        // onResume runs on the main thread, so this block runs at once; it refreshes the icon in
        // case the connection changed while paused.
        requireActivity().runOnUiThread {
            if (newTrainingViewModel.hasConnectedEncoder()) {
                changeMenuItemToConnectedIcon()
            } else changeMenuItemToDisconnectedIcon()
        }

        Utils.dontKeepScreenOn(requireActivity())
    }

    override fun onPause() {
        super.onPause()
        newTrainingViewModel.pauseBluetoothWork()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The binding was already cleared in onDestroyView; here the Bluetooth work started in
        // onResume is released.
        _binding = null
        newTrainingViewModel.cleanUpBluetoothWork()
    }

    private fun setUpUi() {
        requireActivity().runOnUiThread {
            // Observing uses viewLifecycleOwner, so this must run after the view exists, which
            // onViewCreated ensures.
            observeEncoderState()
            setUpStartButton()
        }
    }

    private fun setUpStartButton() {
        binding.startButtonNewTraining.setOnClickListener {
            sendNewTrainingRecordToAnalytics()
            onStartTrainingClick()
        }
    }

    private fun sendNewTrainingRecordToAnalytics() {
        val params = Bundle()
        // Both analytics events carry only the session uid.
        params.putString("uid", sessionData.uid)
        (activity as MainMenuBottomNavigationActivity).firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.NEW_TRAINING_START_TRAINING_EVENT.title,
            params
        )
    }

    private fun sendBluetoothClickRecordToAnalytics() {
        val params = Bundle()
        params.putString("uid", sessionData.uid)
        (activity as MainMenuBottomNavigationActivity).firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.NEW_TRAINING_BLUETOOTH_EVENT.title,
            params
        )
    }

    private fun onStartTrainingClick() {
        startActivity(
            NewTrainingExercisesListActivityIntent(
                requireActivity(),
                ExerciseIntentData(
                    shouldReturnExercise = false,
                    shouldShowDeletedOrInvalidExercises = false
                )
            ).apply {
                // Brings an existing instance of the list activity to the front instead of
                // stacking a new copy.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
        )
    }

    private fun observeEncoderState() {
        // Tied to the view lifecycle, so the observer is removed in onDestroyView and cannot touch
        // a cleared binding.
        newTrainingViewModel.newTrainingEncoderState.observe(
            viewLifecycleOwner,
            { encoderState ->
                if (encoderState == null || view == null) return@observe

                // The two firmware states currently trigger no UI change.
                when (encoderState) {
                    is NewTrainingEncoderState.EncoderDisconnected -> {
                        changeMenuItemToDisconnectedIcon()
                        Snackbar.make(
                            binding.snackBarCoordinatorLayoutNewTraining,
                            R.string.vitruve_encoder_disconnected,
                            Snackbar.LENGTH_SHORT
                        ).setAction(R.string.vitruve_reconnect) {
                            // Reconnect uses the MAC address carried by the disconnected state
                            // itself.
                            newTrainingViewModel.connectToEncoder(encoderState.encoderMACAddress)
                        }.show()
                    }
                    is NewTrainingEncoderState.EncodersDiscovered -> {
                        // Auto-connect proceeds only when a MAC is saved for this user, a
                        // discovered encoder matches it, that encoder can connect and no selector
                        // dialog is open. For example, if the saved MAC matches a discovered
                        // encoder with canConnect true, the app connects and shows a long
                        // snackbar; if any check fails, nothing happens.
                        val lastEncoderMAC = AppPreferencesFactory.create(requireContext())
                            .lastConnectedEncoderMACAddressForUser(sessionData.user.id)
                            ?: return@observe

                        val lastEncoder =
                            encoderState.encoders
                                .find { it.macAddress == lastEncoderMAC }
                                ?: return@observe

                        if (!lastEncoder.canConnect) return@observe

                        // Don't auto-connect while the user is picking an encoder manually
                        if (parentFragmentManager.findFragmentByTag(
                                "EncoderSelectorDialogFragment"
                            ) as? EncoderSelectorDialogFragment != null
                        ) return@observe

                        newTrainingViewModel.connectToEncoder(lastEncoderMAC)

                        Snackbar.make(
                            binding.snackBarCoordinatorLayoutNewTraining,
                            R.string.vitruve_connecting_to_encoder,
                            Snackbar.LENGTH_LONG
                        ).setAction(android.R.string.cancel) {
                            // Cancel also clears the saved MAC, so later discoveries won't
                            // auto-connect to this encoder again.
                            newTrainingViewModel.cancelEncoderConnection(lastEncoderMAC)
                            AppPreferencesFactory.create(requireContext())
                                .setLastConnectedEncoderMACAddressForUser(
                                    userId = sessionData.user.id,
                                    encoderMACAddress = null
                                )
                        }.show()
                    }
                    is NewTrainingEncoderState.EncoderWithSecretKeyConnected -> {
                        // Only this state turns the icon on; disconnection is the only state here
                        // that turns it off.
                        changeMenuItemToConnectedIcon()
                    }
                    is NewTrainingEncoderState.MustUpdateEncoderFirmware -> {
                    }
                    is NewTrainingEncoderState.ShouldUpdateEncoderFirmware -> {
                    }
                }
            }
        )
    }

    private fun changeMenuItemToConnectedIcon() {
        // The encoder action is taken as index 0 of the inflated menu, so reordering
        // new_training_menu changes which item receives the icon.
        menu?.getItem(0)?.setIcon(R.drawable.ic_encoder_on)
    }

    private fun changeMenuItemToDisconnectedIcon() {
        menu?.getItem(0)?.setIcon(R.drawable.ic_encoder_off)
    }

    companion object {
        private const val TAG = "NewTraining"
    }
}
