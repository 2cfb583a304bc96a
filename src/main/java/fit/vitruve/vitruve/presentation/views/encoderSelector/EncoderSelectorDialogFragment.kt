/*
 * Shows a dialog where the user picks a Bluetooth encoder from a two-column grid, connects to it
 * and registers it. On view creation the fragment builds the list, subscribes to the view model's
 * selector state and save results, restores the automatic-connection switch, and starts a
 * 10-second empty-state timer. It then checks that Bluetooth is enabled, asks for the missing
 * permissions and checks location services before the view model starts its Bluetooth work.
 * Connection states update the adapter, and a decrypted uuid leads to a remote save that is cached
 * in app preferences before the dialog dismisses. The view model's isDialogCloseEnable flag is
 * shared state: it blocks the back key and the close button while a connection or save is running.
 */
package fit.vitruve.vitruve.presentation.views.encoderSelector

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.FragmentEncoderSelectorDialogBinding
import fit.vitruve.vitruve.domain.bluetooth.BluetoothUtils
import fit.vitruve.vitruve.domain.bluetooth.DefaultBluetoothEncoderManager
import fit.vitruve.vitruve.domain.models.bluetooth.BluetoothState
import fit.vitruve.vitruve.domain.models.bluetooth.VitruveBluetoothPeripheral
import fit.vitruve.vitruve.presentation.components.MaterialDialogFragment
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.EncoderSelectorState
import fit.vitruve.vitruve.presentation.models.RecyclerViewCallback
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.GlobalApplication
import fit.vitruve.vitruve.presentation.utils.MarginItemDecoration
import fit.vitruve.vitruve.presentation.utils.PermissionsUtils
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.ServicesUtils
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EncoderSelectorDialogFragment : MaterialDialogFragment() {
    /**
     * Set by newInstance before the fragment is attached and restored from saved state otherwise.
     * It is the key for every preferences read and write, with "" used when it is null.
     */
    private var currentUserId: String? = null
    /**
     * Holds the uuid from the last UuidDecrypted state, so the error-1 branch of the save observer
     * can request the device data for that same uuid.
     */
    private var currentUuid: String? = null
    /**
     * Besides the Bluetooth work, this view model holds isDialogCloseEnable, which the custom
     * dialog's back handling and the close button both depend on.
     */
    internal val encoderSelectorViewModel: EncoderSelectorViewModel by injectedViewModels()

    // bind to the view
    private val binding by lazy { FragmentEncoderSelectorDialogBinding.inflate(layoutInflater) }

    // request permissions
    private val requestPermissionsLauncher = registerForActivityResult(RequestMultiplePermissions()) {
        // The result is copied into a mutable map. A null result leaves the map empty, which the
        // next check treats as a denial.
        val permissionsResponse = mutableMapOf<String, Boolean>()
        it?.also { permissionsResponse.putAll(it) }
        // all() is true on an empty map, so a result with no entries is treated as not granted.
        val allGranted = permissionsResponse.isNotEmpty() && permissionsResponse.all { it.value }
        // Only a non-empty, fully granted result moves on to the location check and the Bluetooth
        // start. Every denial path below shows an alert whose closing also dismisses this
        // selector.
        if (allGranted) {
            permissionsGranted()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above the alert offers only OK. Both its dismiss and cancel listeners
            // close the selector.
            VitruveAlertDialogBuilder(requireActivity())
                .setIcon(R.drawable.ic_baseline_error_24)
                .setTitle(R.string.vitruve_error)
                .setMessage(R.string.vitruve_gps_disable_setting)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.cancel() }
                .setOnDismissListener {
                    dismissFragment()
                }
                .setOnCancelListener {
                    dismissFragment()
                }
                .show()
        } else {
            // Below API 31 the alert links to the location settings. The settings screen opens
            // only if the fragment is still added, and the dismiss listener closes the selector
            // whichever button was pressed.
            VitruveAlertDialogBuilder(requireActivity())
                .setIcon(R.drawable.ic_baseline_error_24)
                .setTitle(R.string.vitruve_error)
                .setMessage(R.string.vitruve_gps_disable_setting)
                .setPositiveButton(R.string.vitruve_open_settings) { dialog, _ ->
                    dialog.cancel()
                    doIfAdded { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
                .setOnDismissListener {
                    dismissFragment()
                }.show()
        }
    }

    /**
     * RESULT_OK continues to the permission check. RESULT_CANCELED shows an alert that links to
     * the Bluetooth settings and closes the selector on dismiss. The when has no else, so any
     * other result code does nothing.
     */
    private val enableBluetoothIntentLauncher = registerForActivityResult(StartActivityForResult()) { activityResult ->
        when(activityResult.resultCode) {
            Activity.RESULT_OK -> {
                checkPermissions()
            }
            Activity.RESULT_CANCELED -> {
                VitruveAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.vitruve_error)
                    .setIcon(R.drawable.ic_baseline_error_24)
                    .setMessage(R.string.vitruve_bluetooth_permission_error)
                    .setPositiveButton(R.string.vitruve_open_settings) { dialog, _ ->
                        dialog.cancel()
                        doIfAdded { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                        dialog.cancel()
                    }
                    .setOnDismissListener {
                        dismissFragment()
                    }.show()
            }
        }
    }

    /**
     * Assigned in setUpEncoderList, which setUpUi runs before the state observers and the
     * empty-state timer that read it.
     */
    internal lateinit var encoderListListAdapter: EncoderListAdapter

    companion object {
        private const val TAG = "EncoderSelector"

        /**
         * The user id goes straight into a field rather than an arguments bundle. It therefore
         * survives recreation only through the "userId" key written in onSaveInstanceState.
         */
        fun newInstance(
            currentUserId: String,
        ): MaterialDialogFragment = EncoderSelectorDialogFragment().apply {
            this.currentUserId = currentUserId
        }
    }

    /**
     * MAC address of the encoder connected in this dialog. The automatic-connection switch stores
     * it when checked, and it is kept across recreation via the instance state.
     */
    private var lastConnectedEncoderMACAddress: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return binding.root
    }

    /**
     * The dialog from super is discarded. A plain Dialog with the fragment's theme is returned
     * instead, and its back key only closes the dialog while isDialogCloseEnable is true.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // pass the context and dialog style
        return object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {
                if (encoderSelectorViewModel.isDialogCloseEnable) {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each field is restored only when still null, so a value set by newInstance takes
        // precedence over the saved one.
        if (currentUserId == null)
            currentUserId = savedInstanceState?.getString("userId")

        if (lastConnectedEncoderMACAddress == null)
            lastConnectedEncoderMACAddress = savedInstanceState?.getString("lastConnectedEncoderMACAddress")

        setUpUi()
    }

    override fun onResume() {
        super.onResume()
        // Along with the watch-outside flag, the decor view's listener returns true for every
        // event, so the decor view consumes every touch it receives.
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        // consume every touch on the dialog window
        dialog?.window?.decorView?.apply {
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val outRect = Rect()
                    getHitRect(outRect)
                    outRect.contains(event.x.toInt(), event.y.toInt())
                }
                true
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onViewCreated.
        outState.putString("userId", currentUserId)
        outState.putString("lastConnectedEncoderMACAddress", lastConnectedEncoderMACAddress)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the view model's Bluetooth work that permissionsGranted started, once the fragment
        // itself is destroyed.
        encoderSelectorViewModel.cleanUpBluetoothWork()
    }

    // MARK: - Private methods
    private fun observeEncoderSelectorState() {
        // Observed with the fragment as lifecycle owner, not the view's lifecycle. Null states are
        // skipped.
        encoderSelectorViewModel.encoderSelectorState.observe(this) { state ->
            state ?: return@observe
            when (state) {
                is EncoderSelectorState.EncodersDiscovered -> {
                    // A copy of the discovered list is handed to the adapter, and the empty-state
                    // text is hidden.
                    val finalList = state.encoders.toList()
                    Log.v(TAG, finalList.toString())
                    encoderListListAdapter.updateDiscoveredEncoders(finalList)
                    showNoEncodersFoundText(false)
                }
                is EncoderSelectorState.EncoderWithSecretKeyConnected -> {
                    // The view model is told about the connection first, so the connected list
                    // read on the next line includes the new encoder.
                    encoderSelectorViewModel.connectedEncoder()
                    val connectedEncoders = encoderSelectorViewModel.connectedEncoders()
                    encoderListListAdapter.updateConnectedEncoders(connectedEncoders.toList())
                    showNoEncodersFoundText(false)
                    // Close is re-enabled and the MAC stored, so the dialog can close and the
                    // address is kept for the automatic-connection switch. The dialog closes once
                    // the encoder read from the id is saved (saveEncoderInfo).
                    encoderSelectorViewModel.isDialogCloseEnable = true
                    binding.loadingProgressBarEncoderSelector.hide()
                    showAutomaticConnectionView()
                    lastConnectedEncoderMACAddress = state.encoderMACAddress
                }
                is EncoderSelectorState.EncoderConnectionFailed -> {
                    // A failed connection unlocks the dialog, stops the spinner and shows an error
                    // with the encoder's name, or "" if the view model returns none, followed by
                    // its MAC address.
                    encoderSelectorViewModel.isDialogCloseEnable = true
                    binding.loadingProgressBarEncoderSelector.hide()
                    val encoderName = encoderSelectorViewModel.encoderName(state.encoderMACAddress)
                    showError(ResourcesCompat(requireContext()).getString(
                        R.string.vitruve_encoder_connection_failed,
                        encoderName ?: "",
                        state.encoderMACAddress
                    ))
                }
                is EncoderSelectorState.EncoderDisconnected -> {
                    // A disconnection refreshes the connected list, restarts the empty-state
                    // timer, hides the switch row and stops automatic reconnection. The disconnect
                    // alert is closed only when it is showing and belongs to the same MAC address.
                    val disconnectedEncoders = encoderSelectorViewModel.connectedEncoders().toList()
                    encoderListListAdapter.updateConnectedEncoders(disconnectedEncoders)
                    initNoEncoderFoundTimer()
                    hideAutomaticConnectionView()
                    encoderSelectorViewModel.doNotAutomaticallyConnectToEncoder()
                    val disconnectEncoderDialogIsShowing = disconnectEncoderDialog?.first?.isShowing ?: false
                    val disconnectedEncoderMatchDialogEncoder = state.encoderMACAddress == disconnectEncoderDialog?.second
                    if(disconnectEncoderDialogIsShowing && disconnectedEncoderMatchDialogEncoder) {
                        disconnectEncoderDialog?.first?.dismiss()
                    }
                }
                is EncoderSelectorState.RepetitionDetectedShouldDismissView -> dismissFragment()
                is EncoderSelectorState.BatteryLevelUpdated -> encoderListListAdapter.notifyDataSetChanged()
                is EncoderSelectorState.MustUpdateEncoderFirmware -> {}
                is EncoderSelectorState.ShouldUpdateEncoderFirmware -> {}
                is EncoderSelectorState.UuidDecrypted -> {
                    // The uuid is kept for the error-1 retry below, then passed to
                    // saveEncoderInfo, with a null uuid turned into "".
                    currentUuid = state.uuid
                    saveEncoderInfo(state.encoderMACAddress, state.uuid ?: "")
                }
            }
        }
    }

    /**
     * Pairs an alert with the MAC address of the encoder it concerns. The EncoderDisconnected
     * branch reads the address to decide whether to close that alert.
     */
    private var disconnectEncoderDialog: Pair<AlertDialog, String>? = null

    private fun observeSavingEncoderData() {
        // On success the new encoder is logged to analytics, cached under the user id and uuid,
        // the dialog is unlocked and then dismissed.
        encoderSelectorViewModel.getSaveEncoderResult().observe(this) {
            it ?: return@observe
            when (it) {
                is ResultWithError.Success -> {
                    sendNewEncoderRecordToAnalytics(it.successValue?.idEncoder)
                    AppPreferencesFactory.create(requireContext())
                        .saveEncoderData(currentUserId ?: "", it.successValue.uuid ?: "", it.successValue)
                    encoderSelectorViewModel.isDialogCloseEnable = true
                    binding.loadingProgressBarEncoderSelector.hide()
                    dismissFragment()
                }
                is ResultWithError.Error -> {
                   // For error value 1 the dialog stays locked with the spinner showing, and the
                   // device data is requested with the session token and the stored uuid. Any
                   // other error unlocks the dialog and leaves it open.
                   if(it.errorValueOrNull == 1) {
                       encoderSelectorViewModel.isDialogCloseEnable = false
                       binding.loadingProgressBarEncoderSelector.show()

                       encoderSelectorViewModel.getDeviceData(sessionData.token, currentUuid ?: "")
                   } else {
                       encoderSelectorViewModel.isDialogCloseEnable = true
                       binding.loadingProgressBarEncoderSelector.hide()
                   }
                }
            }
        }

        // An error here unlocks the dialog and returns early, keeping it open. A success caches
        // the encoder the same way as the save path, then falls through to unlock and dismiss.
        encoderSelectorViewModel.getInfoResult
            .observe(this) {
                it ?: return@observe

                when(it) {
                    is ResultWithError.Error -> {
                        encoderSelectorViewModel.isDialogCloseEnable = true
                        binding.loadingProgressBarEncoderSelector.hide()
                        return@observe
                    }
                    is ResultWithError.Success -> {
                        sendNewEncoderRecordToAnalytics(it.successValue?.idEncoder)
                        AppPreferencesFactory.create(requireContext())
                            .saveEncoderData(currentUserId ?: "", it.successValue.uuid ?: "", it.successValue)
                    }
                }
                encoderSelectorViewModel.isDialogCloseEnable = true
                binding.loadingProgressBarEncoderSelector.hide()
                dismissFragment()
            }
    }

    /**
     * The order matters: the adapter must exist before the observers can fire or the timer can
     * read it. The Bluetooth check then starts the enable, permission and location chain.
     */
    private fun setUpUi() {
        setUpEncoderList()
        observeEncoderSelectorState()
        observeSavingEncoderData()
        setUpAutomaticConnectionSwitch()
        setOnAutomaticConnectionSwitchClick()
        initNoEncoderFoundTimer()
        firstTimeSetUpBluetooth()
        setUpCloseButtonAction()
    }

    private fun setUpEncoderList() {
        // Already-connected encoders are passed into the adapter, so they show at once. The switch
        // row appears only when at least one is connected.
        val connectedEncoders = encoderSelectorViewModel.connectedEncoders().toMutableList()
        encoderListListAdapter = EncoderListAdapter(callback = object : RecyclerViewCallback {
            override fun onItemClick(position: Int) {
                onEncoderClick(position)
            }

            override fun onItemCreateClick(position: Int) {
                TODO("Not yet implemented")
            }

        }, connectedEncoders = connectedEncoders)
        binding.encodersRecyclerViewEncoderSelector.adapter = encoderListListAdapter
        // Two columns, vertical scrolling, with item spacing taken from the margin_4 dimension.
        binding.encodersRecyclerViewEncoderSelector.layoutManager = GridLayoutManager(requireContext(), 2, GridLayoutManager.VERTICAL, false)
        binding.encodersRecyclerViewEncoderSelector.addItemDecoration(MarginItemDecoration(ResourcesCompat(requireContext()).pixelsFromDimension(R.dimen.margin_4)))
        if(connectedEncoders.isEmpty()) {
            hideAutomaticConnectionView()
        } else {
            showAutomaticConnectionView()
        }
    }

    private fun onEncoderClick(position: Int) {
        // Negative positions, such as a stale adapter position of -1, are ignored.
        if (position < 0) return
        val encoder = encoderListListAdapter.encoder(position)
        Log.v(TAG, "Encoder item click at position: $position ($encoder)")
        // Tapping an encoder that is already connected, matched by MAC address, does nothing. Any
        // other encoder locks the dialog and connects while the others are disconnected.
        val isConnected = encoderSelectorViewModel.connectedEncoders().firstOrNull { it.macAddress == encoder.macAddress } != null
        if(isConnected) {
            return
        }

        encoderSelectorViewModel.isDialogCloseEnable = false
        binding.loadingProgressBarEncoderSelector.show()
        encoderSelectorViewModel.connectToEncoderDisconnectingOthers(encoder.macAddress)
        sendSelectEncoderRecordToAnalytics()
        sendWithEncoderRecordToAnalytics()
    }

    private fun onEncoderClickDisconnect(encoder: VitruveBluetoothPeripheral, dialog: DialogInterface, position: Int) {
        encoderSelectorViewModel.disconnectEncoder(encoder.macAddress)
    }

    private fun onEncoderClickCancel(dialog: DialogInterface, position: Int) {
        dialog.cancel()
    }

    /**
     * The host activity must be a VitruveActivity, because this cast and the two below are
     * unchecked.
     */
    private fun sendSelectEncoderRecordToAnalytics() {
        val bundle = Bundle().apply {
            putString("uid", sessionData.uid)
        }
        (activity as VitruveActivity).firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.ENCODER_SELECTED_EVENT.title, bundle)
    }

    /**
     * Marks the analytics user with the string "true" for the with-encoder property.
     */
    private fun sendWithEncoderRecordToAnalytics() {
        (activity as VitruveActivity).firebaseAnalytics.setUserProperty(FirebaseAnalyticsEventsName.WITH_ENCODER_EVENT.title, "true")
    }

    private fun sendNewEncoderRecordToAnalytics(encoderId: Int?) {
        // Nothing is logged when the encoder id is null.
        encoderId?.also {
            val bundle = Bundle().apply {
                putString("uid", sessionData.uid)
                putInt("encoderId", it)
            }
            (activity as VitruveActivity).firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.NEW_ENCODER_EVENT.title, bundle)
        }
    }

    private fun setUpAutomaticConnectionSwitch() {
        // With no user id, or no MAC address stored for the user, the switch starts unchecked.
        // Otherwise it starts checked and reconnection to that stored MAC address is requested.
        val lastConnected = currentUserId?.let {
             AppPreferencesFactory.create(requireContext()).lastConnectedEncoderMACAddressForUser(it)
        }
        if(lastConnected == null) {
            binding.automaticConnectionSwitchEncoderSelector.isChecked = false
        } else {
            binding.automaticConnectionSwitchEncoderSelector.isChecked = true
            encoderSelectorViewModel.automaticallyReconnectToEncoder(lastConnected)
        }
    }

    private fun setOnAutomaticConnectionSwitchClick() {
        binding.automaticConnectionSwitchEncoderSelector.setOnClickListener {
            // isChecked already holds the state after the click.
            val automaticConnectionChecked = binding.automaticConnectionSwitchEncoderSelector.isChecked
            if(automaticConnectionChecked) {
                // get the last connected encoder for the user and add it
                val lastConnectedEncoderAddress = lastConnectedEncoderMACAddress
                    ?: encoderSelectorViewModel.connectedEncoders().firstOrNull()?.macAddress
                    ?: return@setOnClickListener
                currentUserId?.also {
                AppPreferencesFactory.create(requireContext()).setLastConnectedEncoderMACAddressForUser(it, lastConnectedEncoderAddress)

                }
            } else {
                // remove the last connected encoder for user
                currentUserId?.also {
                    // Unchecking stores null for the user and stops automatic connection in the
                    // view model.
                    AppPreferencesFactory.create(requireContext()).setLastConnectedEncoderMACAddressForUser(it, null)
                }
                encoderSelectorViewModel.doNotAutomaticallyConnectToEncoder()
            }
        }
    }

    private fun dismissFragment() {
        dismiss()
    }

    private fun firstTimeSetUpBluetooth() {
        // A disabled adapter gets an enable prompt after 300 ms. An enabled one goes straight to
        // the permission check. A missing adapter gets an error after 500 ms whose Retry re-runs
        // the permission check only.
        when(encoderSelectorViewModel.bluetoothState()) {
            BluetoothState.BluetoothDisabled -> {
                Utils.runAfterDelay(300) {
                    VitruveAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.vitruve_attention)
                        .setIcon(R.drawable.ic_baseline_warning_24)
                        .setMessage(R.string.vitruve_bluetooth_permission_error)
                        .setPositiveButton(R.string.vitruve_enable_action) { dialog, _ ->
                            dialog.dismiss()
                            try {
                                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                // The result of the enable request returns to
                                // enableBluetoothIntentLauncher, which continues to
                                // checkPermissions on RESULT_OK.
                                enableBluetoothIntentLauncher.launch(enableBtIntent)
                            } catch (ex: Throwable) {
                                Log.e(TAG, "Can't request enable bluetooth permissions")
                                Firebase.crashlytics.recordException(ex)
                                // As a fallback the Bluetooth settings screen is opened. If that
                                // also throws, the error is recorded, a toast is shown and the
                                // selector closes.
                                try {
                                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                                } catch (ex: Throwable) {
                                    Log.e(TAG, "Can't request to open bluetooth settings")
                                    Firebase.crashlytics.recordException(ex)
                                    GlobalApplication.appContext.showToast(R.string.vitruve_error)
                                    dismissFragment()
                                }
                            }
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                            dialog.cancel()
                            // Declining to enable Bluetooth closes the selector.
                            dismissFragment()
                        }
                        .show()
                }
            }
            BluetoothState.BluetoothEnabled -> {
                checkPermissions()
            }
            BluetoothState.NoBluetoothAdapter -> {
                Utils.runAfterDelay(500) {
                    VitruveAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.vitruve_error)
                        .setIcon(R.drawable.ic_baseline_error_24)
                        .setMessage(R.string.vitruve_bluetooth_adapter_error)
                        .setPositiveButton(R.string.vitruve_retry) { dialog, _ ->
                            dialog.cancel()
                            checkPermissions()
                        }.show()
                }
            }
        }
    }

    private fun showAutomaticConnectionView() {
        // The early return keeps a repeated call from restarting the fade on a row that is already
        // shown.
        if(binding.automaticConnectionLinearLayoutEncoderSelector.isVisible) return

        // The row is made visible at alpha 0 and fades to 1 over 200 ms.
        binding.automaticConnectionLinearLayoutEncoderSelector.apply {
            alpha = 0f
            isVisible = true
            animate().alpha(1.0f).setDuration(200).setInterpolator(LinearInterpolator())
        }
    }

    private fun hideAutomaticConnectionView() {
        // The early return skips rows that are already gone. Otherwise the row stays visible
        // during a 200 ms fade to 0 and is set gone only in the end action, so the layout does not
        // collapse before the fade ends.
        if(binding.automaticConnectionLinearLayoutEncoderSelector.isGone) return
        binding.automaticConnectionLinearLayoutEncoderSelector.apply {
            alpha = 1.0f
            isVisible = true
            animate()
                .alpha(0.0f)
                .setDuration(200)
                .setInterpolator(LinearInterpolator())
                .withEndAction { binding.automaticConnectionLinearLayoutEncoderSelector.isGone = true }
        }
    }

    private fun checkPermissions() {
        // With nothing missing the flow continues directly. Otherwise the system request runs and
        // requestPermissionsLauncher's callback decides what happens next.
        val permissions = PermissionsUtils(requireContext()).missingRequiredBluetoothEncoderPermissions()
        if (permissions.isEmpty()) {
            permissionsGranted()
        } else {
            requestPermissionsLauncher.launch(permissions)
        }
    }

    private fun permissionsGranted() {
        // check location services enabled
        if (ServicesUtils(requireContext()).locationServicesAreEnabled()) {
            // The encoder manager is initialized only on devices that report a Bluetooth adapter.
            // Bluetooth work then starts with true as its first argument.
            if (BluetoothUtils.hasBluetoothAdapter()) {
                DefaultBluetoothEncoderManager.initializeInstance(requireActivity().applicationContext)
            }
            encoderSelectorViewModel.startBluetoothWork(true, requireContext())
        } else {
            // This dialog is dismissed by the location alert's own dismiss and cancel listeners.
            VitruveAlertDialogBuilder(requireActivity())
                .setIcon(R.drawable.ic_baseline_warning_24)
                .setTitle(R.string.vitruve_location_services_disabled_title)
                .setMessage(R.string.vitruve_location_services_disabled_message)
                .setPositiveButton(R.string.vitruve_enable_action) { dialog, _ ->
                    dialog.cancel()
                    doIfAddedGPS { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.cancel()
                }
                .setOnDismissListener {
                    dismissFragment()
                }
                .setOnCancelListener {
                    dismissFragment()
                }
                .show()
        }
    }

    private fun doIfAdded(callback: () -> Unit) {
        // The callback runs only while the fragment is attached. Otherwise an
        // IllegalStateException is recorded, a generic error toast is shown and the selector is
        // dismissed.
        if (this.isAdded)
            callback.invoke()
        else {
            val ex = IllegalStateException(
                "Fragment $this not attached to Activity [doIfAdded method]"
            )
            Firebase.crashlytics.recordException(ex)
            GlobalApplication.appContext.showToast(R.string.vitruve_error)
            dismissFragment()
        }
    }

    private fun doIfAddedGPS(callback: () -> Unit) {
        // Same check as doIfAdded, but the toast is the long GPS-setting message.
        if (this.isAdded)
            callback.invoke()
        else {
            val ex = IllegalStateException(
                "Fragment $this not attached to Activity [doIfAdded method]"
            )
            Firebase.crashlytics.recordException(ex)
            GlobalApplication.appContext.showToast(R.string.vitruve_gps_disable_setting_toast, Toast.LENGTH_LONG)
            dismissFragment()
        }
    }

    private fun saveEncoderInfo(encoderMACAddress: String, uuid: String) {
        // check that is not an already saved encoder
        val encoder = AppPreferencesFactory.create(requireContext()).getEncoderData(currentUserId ?: "", uuid)
        // An encoder not yet cached locks the dialog and is saved remotely with the session token,
        // and the save observer finishes the flow. An encoder already cached closes the dialog
        // without any request.
        if (encoder == null) {
            encoderSelectorViewModel.isDialogCloseEnable = false
            binding.loadingProgressBarEncoderSelector.show()
            encoderSelectorViewModel.saveEncoderInfo(sessionData.token, encoderMACAddress, uuid)
        } else {
            Log.e(TAG, "encoder already created")
            dismissFragment()
        }
    }

    /**
     * internal rather than private, so other classes in the module can call it too.
     */
    internal fun showNoEncodersFoundText(show: Boolean) {
        binding.emptyStateTextViewEncoderSelector.isVisible = show
    }

    private fun initNoEncoderFoundTimer() {
        // Runs on lifecycleScope, so it is cancelled when the fragment's lifecycle is destroyed.
        // Each call starts its own timer and earlier ones keep running, so a restart at 4 s gives
        // checks at 10 s and 14 s.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(10000)
            // The empty-state text is shown only if the adapter still has no encoders after 10000
            // ms.
            showNoEncodersFoundText(encoderListListAdapter.encoders.isEmpty())
        }
    }

    private fun setUpCloseButtonAction() {
        binding.closeImageViewEncoderSelectorDialog.setOnClickListener {
            // Routed through the dialog's back handling so the same isDialogCloseEnable check
            // gates the close button.
            dialog?.onBackPressed()
        }
    }
}
