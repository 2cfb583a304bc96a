/*
 * Shows a live camera preview with draggable metric widgets that are fed by repetitions decoded
 * from a connected encoder over Bluetooth, and records the whole screen to an MP4 file.
 * setUpCamera starts a background thread and installs the camera listener. Once permissions are
 * granted, it opens a camera and prepares the MediaRecorder. The listener's
 * onCameraSessionDataReady picks a preview size, and createCaptureSession then starts the
 * repeating preview request. The record button toggles between recordScreen and stopRecording;
 * stopping hands the file to a review screen through vitruveLiveLauncher. The view model supplies
 * encoder state, decoded repetitions and stopwatch text through LiveData, and it reads
 * isRecordingReady and isRecording through the readiness lambda set in onCreate.
 */
package fit.vitruve.vitruve.presentation.views.vitruveLiveScreen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Pair
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.viewbinding.ViewBinding
import com.google.android.gms.common.util.concurrent.HandlerExecutor
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ActivityVitruveLiveScreenBinding
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName.RECORD_TRAINING_ADD_WIDGET_EVENT
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName.RECORD_TRAINING_EXIT_EVENT
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName.RECORD_TRAINING_HIDE_WIDGET_EVENT
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName.RECORD_TRAINING_PERFORM_REP_EVENT
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName.RECORD_TRAINING_START_RECORD_EVENT
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName.RECORD_TRAINING_SWITCH_CAMERA_EVENT
import fit.vitruve.vitruve.presentation.models.analytics.WidgetType
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.SurfaceRender
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VibratorCompat
import fit.vitruve.vitruve.presentation.utils.ViewSurfaceRender
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showToast
import fit.vitruve.vitruve.presentation.utils.extensions.setTextAnimation
import fit.vitruve.vitruve.presentation.utils.extensions.setProgressSmart
import fit.vitruve.vitruve.presentation.utils.extensions.vitruveDelete
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.views.encoderSelector.EncoderSelectorDialogFragment
import fit.vitruve.vitruve.presentation.views.trainingScreen.VitruveLiveRepetitionsList
import fit.vitruve.vitruve.presentation.views.vitruveLiveVideoReview.VitruveLiveVideoReviewIntent
import java.io.File
import java.math.BigDecimal
import java.util.Date
import kotlin.math.abs
import kotlin.math.max
import kotlin.properties.Delegates

class VitruveLiveScreenActivity : VitruveActivity(), MediaRecorder.OnErrorListener,
    MediaRecorder.OnInfoListener {

    /**
     * Upper end of the main velocity progress bar, in the user's converted units.
     * setUpWidgetDetails sets it to 1.3 or 2 depending on the metric, and
     * setMainVelocityWidgetData raises it when a rep goes faster. Delegates.notNull throws if it
     * is read before either assignment has run, so the user's metric must match one of the two
     * handled branches.
     */
    private var maxVelocity by Delegates.notNull<Float>()
    private val binding by lazy { ActivityVitruveLiveScreenBinding.inflate(layoutInflater) }

    /**
     * Created by startBackgroundThread at the start of setUpCamera. Camera opening, session
     * configuration and the repeating preview request all post their callbacks here instead of the
     * main thread.
     */
    private lateinit var backgroundHandler: Handler
    private lateinit var backgroundHandlerThread: HandlerThread
    /**
     * Rebuilt by setUpRecorder after every successful prepare. recordScreen starts drawing into
     * the recorder surface through it, and stopRecording stops that drawing.
     */
    private lateinit var viewRender: SurfaceRender

    /**
     * Stays null until the first session reaches onConfigured. onResume reopens a camera only when
     * it is non-null, and closeCurrentCameraAndOpenNewOne dereferences it with !!. onPause closes
     * it but keeps the reference, so the switch and resume paths can still reach it.
     */
    private var captureSession: CameraCaptureSession? = null
    /**
     * True only between a successful mediaRecorder.start() in recordScreen and the next
     * stopRecording; together with isRecordingReady it decides what the record button does.
     */
    private var isRecording = false

    /**
     * Owns the texture listener, the camera device state callback and the preview SurfaceTexture
     * that are handed to the TextureView and CameraManager here. Camera events come back through
     * the listener installed in setUpCamera.
     */
    private val listenersManager = VitruveLiveListenersManager()
    private val vitruveLiveViewModel by injectedViewModels<VitruveLiveScreenViewModel>()
    private val intentData by lazy { VitruveLiveScreenIntent.Data(intent = intent) }
    /**
     * Key under which each widget's shown or hidden choice is stored per user in the app
     * preferences.
     */
    private val currentUserId get() = sessionData.user.id

    /**
     * Previous rep's converted main velocity. The value 0 means there is no earlier rep yet, so
     * setMainVelocityWidgetData shows no trend arrow.
     */
    private var lustVelocity = 0f
    /**
     * Number of RepetitionDecoded states seen. setMainVelocityWidgetData writes it into the main
     * velocity widget's title view.
     */
    private var actionCounter: Int = 0

    private lateinit var mediaRecorder: MediaRecorder
    /**
     * Every output file that prepareRecordView creates, whether or not prepare succeeds
     * afterwards. deleteRecordingFile can then remove all takes, not only the latest one.
     */
    private val allFiles = mutableListOf<File>()
    /**
     * App-specific external Movies folder. getExternalFilesDir returns null when that storage is
     * not available, and prepareRecordView then ends the screen with an error.
     */
    private val recordingFileDir by lazy { getExternalFilesDir(Environment.DIRECTORY_MOVIES) }
    private var recordingFileWithName: File? = null
    /**
     * Input surface of the recorder, read right after prepare. viewRender draws the screen into it
     * while recording.
     */
    private lateinit var surface: Surface
    /**
     * True while the review screen holds the last take. onDestroy skips deleting the files in that
     * case, and the launcher callback clears the flag.
     */
    private var launchedVideoReviewActivity: Boolean = false
    /**
     * Recording size in pixels, taken from the full real display size by updateRecordSize. It is
     * used both as the encoder video size and as the size the view render draws at.
     */
    private var viewToRecordHeight: Int = 0
    private var viewToRecordWidth: Int = 0
    /**
     * Frame rate given to the recorder on each prepare. It starts at 30, and onConfigured replaces
     * it with the fixed AE range it picks. A prepare that runs before the first onConfigured
     * therefore still uses 30.
     */
    private var lastConfiguredFps = 30
    /**
     * Video encoding bit rate in bits per second, which is 2.5 Mbit/s.
     */
    private var bitRate: Int = 2500000
    /**
     * Set after a prepare succeeds. The record button starts recording only when this is true, and
     * the view model's readiness check needs it too.
     */
    private var isRecordingReady: Boolean = false
    /**
     * Null until openCamera runs. OTHER means the lens is neither front nor back, and switching is
     * disabled in that case.
     */
    private var lensFacing: LensFacing? = null
    /**
     * Preview buffer size picked in onCameraSessionDataReady. fixCameraAspectRatio and
     * configureTextureViewTransform use it to shape and rotate the TextureView.
     */
    private var lastPreviewSize: Size? = null
    /**
     * Kept so a burst of reps detected while not recording shows only one warning dialog at a
     * time.
     */
    private var vitruveLiveNotRecordingDialog: AlertDialog? = null

    /**
     * CONTINUE_TO_TRAINING_SCREEN with RESULT_OK, with missing data read as false, ends this screen
     * with the reps. Otherwise the recorder, which stopRecording reset, is configured again for
     * another take.
     */
    private val vitruveLiveLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        // The review screen is closed and has deleted the take it was handed.
        launchedVideoReviewActivity = false
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult prepareRecordView()
        val returnToTrainingScreen =
            result.data?.getBooleanExtra(CONTINUE_TO_TRAINING_SCREEN, false)

        if (launchedVideoReviewActivity || returnToTrainingScreen == true) {
            returnRepetitions()
        } else {
            prepareRecordView()
        }
    }

    /**
     * The recorder is built before setUpUi because setUpCamera can call prepareRecordView right
     * away. setUpUi also runs setUpWidgetDetails, which assigns maxVelocity before anything reads
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        Utils.keepScreenOn(this)
        // MediaRecorder(Context) only exists from API 31; older systems use the deprecated
        // constructor with no arguments.
        mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(this)
        } else {
            @Suppress("DEPRECATION") MediaRecorder()
        }

        // The isAthleteReady lambda reads both flags each time it is called, so the view model
        // always sees the current recording state rather than a copy taken here.
        vitruveLiveViewModel.setInfo(
            exercise = intentData.exercise,
            liftWeightInKilograms = intentData.liftWeightInKilograms,
            saveEccentricRepetitions = intentData.saveEccentricRepetitions,
            isAthleteReady = { isRecordingReady && isRecording }
        )

        setUpUi()
        observeVitruveLiveScreenState()
        observeRecordStopwatchTime()
        // Starts Bluetooth work without scanning. onResume, which follows onCreate, starts it
        // again with scan set to true.
        vitruveLiveViewModel.startBluetoothWork(scan = false, context = this)
        setUpConnectionStateButton()
    }

    /**
     * Returns the full display size, system bars included, as (width, height). API 30 and later
     * read maximumWindowMetrics; older systems read Display.getRealSize. A phone with a 1080x2400
     * panel held upright gives (1080, 2400).
     */
    private fun currentDeviceRealSize(windowManager: WindowManager): Pair<Int, Int> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Pair(
                windowManager.maximumWindowMetrics.bounds.width(),
                windowManager.maximumWindowMetrics.bounds.height()
            )
        }
        var point = Point()

        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealSize(point)
        val realWidth: Int = point.x
        val realHeight: Int = point.y
        return Pair(realWidth, realHeight)
    }

    /**
     * Stores the real display size as the recording size so the video matches the screen that the
     * view render draws. prepareRecordView calls this again before every configure.
     */
    private fun updateRecordSize() {
        viewToRecordWidth = currentDeviceRealSize(windowManager).first
        viewToRecordHeight = currentDeviceRealSize(windowManager).second
    }

    /**
     * Focus comes back after dialogs close or after the user swipes the bars in, so the system
     * bars are hidden again every time focus changes.
     */
    @Suppress("DEPRECATION")
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideSystemUI()
    }

    /**
     * setDecorFitsSystemWindows(false) lets the layout draw behind the system bar areas once the
     * bars are hidden.
     */
    private fun hideSystemUI() {
        // Hides the system bars; a swipe shows them again temporarily
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, binding.root).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * stopRecording does something only while a take is running. returnRepetitions then sets the
     * reps as the result and finishes, before the default back handling runs.
     */
    override fun onBackPressed() {
        stopRecording()
        returnRepetitions()
        super.onBackPressed()
    }

    /**
     * Shows the red disconnected or green connected look, based on whether the view model reports
     * a connected encoder. It runs on create, on every connection state change, and after the
     * encoder selector closes with an encoder connected.
     */
    private fun setUpConnectionStateButton() = with(binding) {
        if (vitruveLiveViewModel.connectedEncoder() == null) {
            val redColor = ResourcesCompat(this@VitruveLiveScreenActivity)
                .getColorFromAttr(R.attr.encoder_disconnected_red)
            connectionStateTextviewVitruveLiveScreen.setText(R.string.vitruve_connection_state_disconnected)
            connectionStateImageviewVitruveLiveScreen.imageTintList =
                ColorStateList.valueOf(redColor)
        } else {
            val greenColor = ResourcesCompat(this@VitruveLiveScreenActivity)
                .getColorFromAttr(R.attr.encoder_connected_green)
            connectionStateTextviewVitruveLiveScreen.setText(R.string.vitruve_connection_state_connected)
            connectionStateImageviewVitruveLiveScreen.imageTintList =
                ColorStateList.valueOf(greenColor)
        }
    }

    /**
     * Closes the camera device and session but keeps captureSession non-null, so onResume can tell
     * that a camera was open. Each close sits in runCatching because close can throw if the device
     * is already gone.
     */
    override fun onPause() {
        super.onPause()
        runCatching {
            captureSession?.apply {
                device.close()
                close()
            }
        }
        runCatching {
            vitruveLiveViewModel.pauseBluetoothWork()
        }
    }

    /**
     * A session only exists after a camera has been configured, so on the first resume this does
     * nothing and setUpCamera's openCamera opens the camera instead. Later resumes reopen the lens
     * that was last in use. Bluetooth work always restarts, now with scanning.
     */
    override fun onResume() {
        super.onResume()
        captureSession?.also {
            when (lensFacing) {
                LensFacing.BACK -> {
                    setUpBackCamera()
                }

                LensFacing.FRONT -> {
                    setUpFrontCamera()
                }

                else -> Unit
            }
        }
        vitruveLiveViewModel.startBluetoothWork(scan = true, context = this)
    }

    /**
     * Each step has its own runCatching so one failure cannot skip the rest. Recording is stopped
     * before files are deleted. Files are kept only while the review screen has the take.
     */
    override fun onDestroy() {
        super.onDestroy()
        runCatching { listenersManager.cleanUp() }
        runCatching { stopRecording() }
        runCatching { if (!launchedVideoReviewActivity) deleteRecordingFile() }
        runCatching { captureSession?.apply { device.close(); close() } }
        runCatching { stopBackgroundThread() }
        runCatching { vitruveLiveViewModel.cleanUpBluetoothWork() }
    }

    /**
     * setUpWidgetDetails runs before the touch and close listeners so widget visibility and texts
     * are set first. setUpCamera runs last because it may show a permission prompt.
     */
    private fun setUpUi() {
        setUpConnectionButton()
        setUpWidgetDetails()
        setUpWidgetTouchListeners()
        setUpWidgetCloseButtons()
        setUpAddWidgetButton()
        setUpCloseButton()
        setUpRecordScreenButton()
        setUpSwitchCameraButton()
        setUpCamera()
    }

    private fun setUpWidgetTouchListeners() {
        // The factors set where the finger sits inside the widget while dragging. For example,
        // with 1.2 and 2.3, a widget 120 px tall and 230 px wide is held 100 px down and 100 px
        // across from its top-left corner.
        val defaultWidgetTouchListener: View.OnTouchListener = getMotionTouchListener(1.2f, 2.3f)
        val mainVelocityWidgetTouchListener: View.OnTouchListener =
            getMotionTouchListener(1.4f, 2.0f)

        binding.romWidgetIncludeVitruveLiveScreen.root.setOnTouchListener(
            defaultWidgetTouchListener
        )
        binding.meanPowerWidgetIncludeVitruveLiveScreen.root.setOnTouchListener(
            defaultWidgetTouchListener
        )
        binding.fatigueWidgetIncludeVitruveLiveScreen.root.setOnTouchListener(
            defaultWidgetTouchListener
        )
        binding.liftWeightWidgetIncludeVitruveLiveScreen.root.setOnTouchListener(
            defaultWidgetTouchListener
        )
        binding.peakVelocityWidgetIncludeVitruveLiveScreen.root.setOnTouchListener(
            defaultWidgetTouchListener
        )
        binding.mainVelocityWidgetIncludeVitruveLiveScreen.root.setOnTouchListener(
            mainVelocityWidgetTouchListener
        )
    }

    /**
     * On each ACTION_MOVE, this moves the view so the finger stays height/y below and width/x
     * right of its top-left corner, using raw screen coordinates. The listener returns true for
     * every event, so it consumes ACTION_DOWN and keeps receiving the moves. For example, with
     * rawY 900, height 120 and y 1.2, the new view.y is 800.
     */
    private fun getMotionTouchListener(y: Float, x: Float) = View.OnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                view.performClick()
                view.y = event.rawY - view.height / y
                view.x = event.rawX - view.width / x
            }
        }

        true
    }

    /**
     * Sets each widget's title and unit label, the bar maximum, the lift weight value, and the
     * visibility stored for this user. resetWidgets calls it again after each take, which restores
     * the main velocity title and puts maxVelocity back to its starting value for the metric.
     */
    private fun setUpWidgetDetails() {
        with(binding) {
            romWidgetIncludeVitruveLiveScreen.titleTextViewWidget.setText(R.string.vitruve_rom)
            when (sessionData.user.preferredSystemOfMeasurement) {
                SystemOfMeasurement.METRIC -> {
                    romWidgetIncludeVitruveLiveScreen.unitTextViewWidget.text = "cm"
                }

                SystemOfMeasurement.IMPERIAL -> {
                    romWidgetIncludeVitruveLiveScreen.unitTextViewWidget.text = "ft"
                }

                else -> {}
            }

            meanPowerWidgetIncludeVitruveLiveScreen.titleTextViewWidget.setText(R.string.vitruve_mean_power_upper_case)
            meanPowerWidgetIncludeVitruveLiveScreen.unitTextViewWidget.text = "W"

            fatigueWidgetIncludeVitruveLiveScreen.titleTextViewWidget.setText(R.string.vitruve_fatigue)
            fatigueWidgetIncludeVitruveLiveScreen.unitTextViewWidget.text = "%"

            liftWeightWidgetIncludeVitruveLiveScreen.titleTextViewWidget.setText(R.string.vitruve_lift_weight)
            when (sessionData.user.preferredSystemOfMeasurement) {
                SystemOfMeasurement.METRIC -> {
                    liftWeightWidgetIncludeVitruveLiveScreen.unitTextViewWidget.text = "kg"
                }

                SystemOfMeasurement.IMPERIAL -> {
                    liftWeightWidgetIncludeVitruveLiveScreen.unitTextViewWidget.text = "lb"
                }

                else -> {}
            }

            peakVelocityWidgetIncludeVitruveLiveScreen.titleTextViewWidget.setText(R.string.vitruve_peak_velocity_upper_case)
            peakVelocityWidgetIncludeVitruveLiveScreen.unitTextViewWidget.text = "m/s"


            when (sessionData.user.mainVelocityMetric) {
                MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> {
                    mainVelocityWidgetIncludeVitruveLiveScreen.titleTextViewWidget.setText(R.string.vitruve_mean_propulsive_velocity)
                    maxVelocity = 1.3f
                }

                MainVelocityMetric.AVERAGE_VELOCITY -> {
                    mainVelocityWidgetIncludeVitruveLiveScreen.titleTextViewWidget.setText(R.string.vitruve_mean_velocity_short)
                    maxVelocity = 2f
                }

                else -> {}
            }

            // The bar works in hundredths of the unit. A maxVelocity of 1.3 becomes a maximum of
            // 130.
            mainVelocityWidgetIncludeVitruveLiveScreen.progressBar.max = (maxVelocity * 100).toInt()
            mainVelocityWidgetIncludeVitruveLiveScreen.unitTextViewWidget.text = "m/s"

            // The lift weight comes in kilograms. It is converted to the user's units and shown
            // without a symbol, because the unit label shows the symbol separately.
            liftWeightWidgetIncludeVitruveLiveScreen.valueTextViewWidget.text =
                vitruveLiveViewModel.convertAndFormat(
                    unitWithValue = UnitWithValue.SIWeight(intentData.liftWeightInKilograms),
                    includeSymbol = false
                )

            // A widget the user never hid, or re-added, is shown. A widget stored as hidden is
            // GONE, so it takes no layout space on the next launch.
            allWidgets().forEach {
                it.root.visibility =
                    if (AppPreferencesFactory.create(this@VitruveLiveScreenActivity)
                            .getViewVisibility(currentUserId, it.root.id)
                    ) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }

        }
    }

    /**
     * Wires each widget's own hide button. The widget becomes INVISIBLE, which keeps its place for
     * the rest of this session. The hidden state is saved for this user and the hide is reported
     * to analytics.
     */
    private fun setUpWidgetCloseButtons() {
        for (widgetBinding in allWidgets()) {

            val x = allWidgets().firstOrNull { widgetBinding == it }
            Log.e("TAG", x.toString())

            widgetBinding.root.findViewById<AppCompatImageButton>(R.id.hide_button_widget)
                .setOnClickListener {
                    widgetBinding.root.visibility = View.INVISIBLE
                    AppPreferencesFactory.create(this)
                        .setViewVisibility(currentUserId, widgetBinding.root.id, false)
                    sendHideWidgetRecordToAnalytics(widgetBinding)
                }
        }
    }

    private fun setUpConnectionButton() = with(binding) {
        connectionStateMaterialCardViewVitruveLiveScreen.setOnClickListener {
            showEncoderSelectorScreen()
        }
    }

    /**
     * The tag check stops repeated taps from stacking a second selector.
     * executePendingTransactions commits the show at once so that dialog exists before the dismiss
     * listener is attached. On dismiss, nothing happens unless an encoder is now connected; if one
     * is, the button is refreshed, a training set is started with that encoder's MAC address, and
     * value collection begins.
     */
    private fun showEncoderSelectorScreen() {
        if (supportFragmentManager.findFragmentByTag(ENCODER_SELECTOR_TRAINING_SCREEN) != null) return
        val fragment = EncoderSelectorDialogFragment.newInstance(sessionData.user.id)
        fragment.apply {
            show(
                this@VitruveLiveScreenActivity.supportFragmentManager,
                ENCODER_SELECTOR_TRAINING_SCREEN
            )
            this@VitruveLiveScreenActivity.supportFragmentManager.executePendingTransactions()
            dialog?.setOnDismissListener {
                val encoder =
                    vitruveLiveViewModel.connectedEncoder() ?: return@setOnDismissListener
                setUpConnectionStateButton()
                vitruveLiveViewModel.startTrainingSet(encoder.macAddress)
                vitruveLiveViewModel.collectValues()
            }
        }
    }

    /**
     * Returns the six widget bindings in a fixed order. The add dialog lists them in this order,
     * and getWidgetType tells them apart by comparing against these same binding objects.
     */
    private fun allWidgets() = listOf(
        binding.romWidgetIncludeVitruveLiveScreen,
        binding.meanPowerWidgetIncludeVitruveLiveScreen,
        binding.fatigueWidgetIncludeVitruveLiveScreen,
        binding.liftWeightWidgetIncludeVitruveLiveScreen,
        binding.peakVelocityWidgetIncludeVitruveLiveScreen,
        binding.mainVelocityWidgetIncludeVitruveLiveScreen
    )

    /**
     * Offers only the widgets stored as hidden for this user, and shows a warning when none are
     * hidden. Their titles come from each widget's title view, and the ticked ones are shown and
     * saved as visible when the add button is pressed.
     */
    private fun setUpAddWidgetButton() = with(binding) {
        addWidgetsButtonVitruveLiveScreen.setOnClickListener {
            val notPresentWidgets =
                allWidgets().filterNot {
                    AppPreferencesFactory.create(this@VitruveLiveScreenActivity)
                        .getViewVisibility(currentUserId, it.root.id)
                }
            if (notPresentWidgets.isEmpty()) {
                VitruveAlertDialogBuilder(this@VitruveLiveScreenActivity)
                    .setTitle(R.string.vitruve_no_more_widgets_to_add)
                    .setIcon(R.drawable.ic_baseline_warning_24)
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .show()
                return@setOnClickListener
            }

            val notPresentWidgetNames = notPresentWidgets.map {
                it.root.findViewById<TextView>(R.id.title_text_view_widget).text
            }.toTypedArray()

            // The multi-choice dialog writes the user's ticks into this array in place. The add
            // button reads it by index, which lines up with the order of notPresentWidgets.
            val selectedNotPresentWidgets = BooleanArray(notPresentWidgets.size)

            VitruveAlertDialogBuilder(this@VitruveLiveScreenActivity)
                .setTitle(R.string.vitruve_choose_widget_to_add)
                .setMultiChoiceItems(
                    notPresentWidgetNames,
                    selectedNotPresentWidgets
                ) { _, _, _ -> }
                .setPositiveButton(R.string.vitruve_add_widgets) { _, _ ->
                    notPresentWidgets.forEachIndexed { index, widgetBinding ->
                        if (selectedNotPresentWidgets[index]) {
                            widgetBinding.root.visibility = View.VISIBLE
                            AppPreferencesFactory.create(this@VitruveLiveScreenActivity)
                                .setViewVisibility(currentUserId, widgetBinding.root.id, true)
                            sendShowWidgetRecordToAnalytics(notPresentWidgets)
                        }
                    }
                }
                .setNegativeButton(android.R.string.cancel) { dialogInterface, _ ->
                    dialogInterface.cancel()
                }
                .show()
        }
    }

    /**
     * Converts each SI value to the user's units and animates it into its widget without a symbol.
     * ROM and both velocities keep at most two decimals, and power may drop its decimals. The bar
     * is updated only when convertValue gives a non-null number.
     */
    private fun setUpWidgetValues(
        rom: BigDecimal,
        meanPower: BigDecimal,
        fatiguePercentage: BigDecimal,
        peakVelocity: BigDecimal,
        mainVelocity: BigDecimal
    ) = with(binding) {

        val romData = UnitWithValue.SILength(rom)
        romWidgetIncludeVitruveLiveScreen.valueTextViewWidget.setTextAnimation(
            vitruveLiveViewModel.convertAndFormat(
                unitWithValue = romData,
                includeSymbol = false,
                maximumFractionDigits = 2
            )
        )

        val power = UnitWithValue.SIPower(meanPower)
        meanPowerWidgetIncludeVitruveLiveScreen.valueTextViewWidget.setTextAnimation(
            vitruveLiveViewModel.convertAndFormat(
                unitWithValue = power, includeSymbol = false, minimumFractionDigits = 0
            )
        )

        fatigueWidgetIncludeVitruveLiveScreen.valueTextViewWidget.setTextAnimation(
            vitruveLiveViewModel.convertAndFormat(
                unitWithValue = UnitWithValue.Custom(fatiguePercentage), includeSymbol = false
            )
        )

        val peakVelocityData = UnitWithValue.SISpeed(peakVelocity)
        peakVelocityWidgetIncludeVitruveLiveScreen.valueTextViewWidget.setTextAnimation(
            vitruveLiveViewModel.convertAndFormat(
                unitWithValue = peakVelocityData,
                includeSymbol = false,
                maximumFractionDigits = 2
            )
        )
        val mainVelocityData = UnitWithValue.SISpeed(mainVelocity)
        mainVelocityWidgetIncludeVitruveLiveScreen.valueTextViewWidget.setTextAnimation(
            vitruveLiveViewModel.convertAndFormat(
                unitWithValue = mainVelocityData,
                includeSymbol = false,
                maximumFractionDigits = 2
            )
        )

        vitruveLiveViewModel.convertValue(mainVelocityData)?.also {
            setMainVelocityWidgetData(it.toFloat())
        }

    }

    /**
     * Puts the rep count in the title and compares this rep with the previous one to pick an up,
     * down or flat arrow. Then it colours and fills the bar in hundredths. For example, with
     * maxVelocity 1.3 and a rep at 1.45, the bar turns red, its maximum becomes 145, and
     * maxVelocity becomes 1.45. A following rep at 1.0 turns the bar teal and fills it to 100 of
     * 145.
     */
    private fun setMainVelocityWidgetData(convertedMainVelocity: Float) =
        with(binding) {
            mainVelocityWidgetIncludeVitruveLiveScreen.titleTextViewWidget.text =
                actionCounter.toString()
            // While lustVelocity is 0 (no earlier rep in this screen), the arrow image is left
            // unchanged.
            if (lustVelocity != 0f) mainVelocityWidgetIncludeVitruveLiveScreen.arrowImageView.setImageResource(
                when {
                    lustVelocity < convertedMainVelocity -> R.drawable.ic_baseline_arrow_drop_up_24
                    lustVelocity > convertedMainVelocity -> R.drawable.ic_baseline_arrow_drop_down_24
                    else -> R.drawable.ic_baseline_horizontal_line_24
                }
            )

            lustVelocity = convertedMainVelocity

            // A rep equal to the current maximum keeps whatever tint the bar already has.
            when {
                convertedMainVelocity > maxVelocity -> {
                    mainVelocityWidgetIncludeVitruveLiveScreen.progressBar.progressTintList =
                        ColorStateList.valueOf(
                            ResourcesCompat(this@VitruveLiveScreenActivity).getColor(R.color.red)
                        )
                    mainVelocityWidgetIncludeVitruveLiveScreen.progressBar.max =
                        (convertedMainVelocity * 100).toInt()
                    maxVelocity = convertedMainVelocity
                }

                convertedMainVelocity < maxVelocity -> {
                    mainVelocityWidgetIncludeVitruveLiveScreen.progressBar.progressTintList =
                        ColorStateList.valueOf(
                            ResourcesCompat(this@VitruveLiveScreenActivity).getColor(R.color.vitruve_teal_veryDark)
                        )
                }

                else -> Unit
            }

            // The value is passed as hundredths, and 300 is handed to setProgressSmart along with
            // it.
            mainVelocityWidgetIncludeVitruveLiveScreen.progressBar.setProgressSmart(
                (convertedMainVelocity * 100).toInt(), 300
            )
        }

    private fun setUpCloseButton() = with(binding) {
        closeButtonVitruveLiveScreen.setOnClickListener {
            sendFinishButtonClickRecordToAnalytics()
            returnRepetitions()
        }
    }

    /**
     * Three cases: a running take is stopped; with an encoder connected a take is started;
     * otherwise a warning that vibrates for 1200 ms as it appears tells the user to connect an
     * encoder.
     */
    private fun setUpRecordScreenButton() = with(binding) {
        recordButtonVitruveLiveScreen.setOnClickListener {
            if (isRecordingReady && isRecording) {
                stopRecording()
            } else if (vitruveLiveViewModel.connectedEncoder() != null) {
                recordScreen()
            } else {
                val dialog = VitruveAlertDialogBuilder(this@VitruveLiveScreenActivity)
                    .setTitle(R.string.vitruve_attention)
                    .setIcon(R.drawable.ic_baseline_warning_24)
                    .setMessage(R.string.vitruve_live_encoder_not_connected)
                    .setPositiveButton(android.R.string.ok) { _, _ -> }
                    .create()
                dialog.setOnShowListener {
                    VibratorCompat.vibrator(this@VitruveLiveScreenActivity).let { vibrator ->
                        VibratorCompat.vibrate(vibrator, 1200L)
                    }
                }
                dialog.show()
            }

        }
    }

    /**
     * Called from onConfigured on the background thread, so the layout change is posted to the UI
     * thread. The ratio uses lastPreviewSize, or else the first SurfaceTexture size the camera
     * lists. Camera sizes are given in sensor orientation, so portrait swaps them: 1920x1080
     * becomes "1080:1920". If no size is known at all, the params are set back unchanged.
     */
    private fun fixCameraAspectRatio() {
        runOnUiThread {
            val cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
            binding.cameraTextureViewVitruveLiveScreen.apply {
                val constraintLayoutParams = layoutParams as ConstraintLayout.LayoutParams
                // captureSession is set in onConfigured just before this runs, so the !! refers to
                // the session that was just configured.
                val characteristics =
                    cameraManager.getCameraCharacteristics(captureSession!!.device.id)

                val previewScreenSize =
                    lastPreviewSize
                        ?: characteristics.get(SCALER_STREAM_CONFIGURATION_MAP)
                            ?.getOutputSizes(SurfaceTexture::class.java)
                            ?.firstOrNull()
                        ?: let {
                            layoutParams = constraintLayoutParams
                            return@runOnUiThread
                        }


                val isLandscape = Utils.isLandscape(this@VitruveLiveScreenActivity)
                constraintLayoutParams.dimensionRatio = if (isLandscape) {
                    "${previewScreenSize.width}:${previewScreenSize.height}"
                } else {
                    "${previewScreenSize.height}:${previewScreenSize.width}"
                }

                binding.cameraTextureViewVitruveLiveScreen.invalidate()
                layoutParams = constraintLayoutParams
            }
        }
    }

    /**
     * A button press while the lens is unknown or OTHER only disables the button. Without camera
     * permission the screen ends with an error. Otherwise the opposite lens is opened; analytics
     * records "1" when going to the back camera and "0" when going to the front one.
     */
    private fun setUpSwitchCameraButton() = with(binding) {
        switchCameraButtonVitruveLiveScreen.setOnClickListener {

            val facing = lensFacing
            if (facing == LensFacing.OTHER || facing == null) {
                binding.switchCameraButtonVitruveLiveScreen.isEnabled = false
                return@setOnClickListener
            }

            if (ActivityCompat.checkSelfPermission(
                    this@VitruveLiveScreenActivity, Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Firebase.crashlytics.recordException(Exception("setUpSwitchCameraButton - checkSelfPermission CAMERA"))
                showErrorAndFinish(R.string.vitruve_permissions_error)
                return@setOnClickListener
            }

            when (facing) {
                LensFacing.FRONT -> {
                    sendSwitchCameraStateRecordToAnalytics("1")
                    setUpBackCamera()
                }

                LensFacing.BACK -> {
                    sendSwitchCameraStateRecordToAnalytics("0")
                    setUpFrontCamera()
                }

                else -> Unit
            }
        }
    }

    /**
     * Null states are ignored. Connection changes repaint the connection button. A rep seen while
     * not recording raises one vibrating warning. A decoded rep updates the counter and widgets.
     */
    private fun observeVitruveLiveScreenState() {
        vitruveLiveViewModel.vitruveLiveScreenState.observe(this) { state ->
            state ?: return@observe

            when (state) {
                is VitruveLiveScreenState.EncoderConnected,
                is VitruveLiveScreenState.EncoderDisconnected,
                -> setUpConnectionStateButton()

                is VitruveLiveScreenState.RepetitionDetectedWhenNotReady -> {
                    // A warning that is still on screen absorbs further reps, so dialogs do not
                    // pile up.
                    if (vitruveLiveNotRecordingDialog?.isShowing == true) return@observe
                    val dialog = VitruveAlertDialogBuilder(this@VitruveLiveScreenActivity)
                        .setTitle(R.string.vitruve_attention)
                        .setIcon(R.drawable.ic_baseline_warning_24)
                        .setMessage(R.string.vitruve_live_not_recording)
                        .setPositiveButton(android.R.string.ok) { _, _ -> }
                        .create()
                    dialog.setOnShowListener {
                        VibratorCompat.vibrator(this@VitruveLiveScreenActivity).let { vibrator ->
                            VibratorCompat.vibrate(vibrator, 1200L)
                        }
                    }
                    dialog.show()
                    vitruveLiveNotRecordingDialog = dialog
                }

                is VitruveLiveScreenState.RepetitionDecoded -> {
                    // Counts every decoded rep, eccentric ones included, although only concentric
                    // reps are reported to analytics.
                    actionCounter++
                    val newTrainingRepetition = state.repetition
                    if (newTrainingRepetition.phase == RepetitionPhase.CONCENTRIC) {
                        sendPerformRepRecordToAnalytics()
                    }
                    // Main velocity follows the user's chosen metric, and power is worked out from
                    // that velocity and the lift weight in kilograms.
                    val mainVelocity = TrainingUtils.mainVelocity(
                        repetition = newTrainingRepetition,
                        mainVelocityMetric = sessionData.user.mainVelocityMetric
                    )
                    val rom = newTrainingRepetition.rangeOfMotionROMLength
                    val power = TrainingUtils.power(
                        speed = mainVelocity,
                        weight = intentData.liftWeightInKilograms
                    )
                    // Fatigue is worked out over all repetitions the view model holds so far, not
                    // only the latest one.
                    val fatiguePercentage = TrainingUtils.fatiguePercentage(
                        repetitions = vitruveLiveViewModel.getRepetitions(),
                        mainVelocityMetric = sessionData.user.mainVelocityMetric
                    ).toBigDecimal()
                    setUpWidgetValues(
                        rom = rom,
                        meanPower = power,
                        fatiguePercentage = fatiguePercentage,
                        peakVelocity = newTrainingRepetition.peakVelocity,
                        mainVelocity = mainVelocity
                    )
                }
                else -> Unit
            }

        }
    }


    /**
     * Picks the first camera id whose LENS_FACING is front, and sets lensFacing before opening it.
     * If there is none, an error is shown and the current camera stays in use.
     */
    private fun setUpFrontCamera() {
        val cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
        val frontCameraId = cameraManager.cameraIdList.firstOrNull {
            val characteristics = cameraManager.getCameraCharacteristics(it)
            val cameraDirection = characteristics.get(CameraCharacteristics.LENS_FACING)
            cameraDirection == CameraCharacteristics.LENS_FACING_FRONT
        }

        if (frontCameraId != null) {
            lensFacing = LensFacing.FRONT
            closeCurrentCameraAndOpenNewOne(frontCameraId, cameraManager)
        } else {
            showError(R.string.vitruve_error_switching_camera)
        }
    }

    /**
     * Needs a configured captureSession, because both closes use !!. The old device and session
     * are closed before the new id is opened with the shared device state callback on the
     * background handler. If permission is missing at this point, the screen ends with an error.
     */
    private fun closeCurrentCameraAndOpenNewOne(
        cameraId: String,
        cameraManager: CameraManager
    ) {
        captureSession!!.device.close()
        captureSession!!.close()
        if (ActivityCompat.checkSelfPermission(
                this@VitruveLiveScreenActivity, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            cameraManager.openCamera(
                cameraId, listenersManager.cameraDeviceStateCallback, backgroundHandler
            )
        } else {
            Firebase.crashlytics.recordException(Exception("closeCurrentCameraAndOpenNewOne - CAMERA not granted"))
            showErrorAndFinish(R.string.vitruve_permissions_error)
        }
    }

    /**
     * Same as setUpFrontCamera, but matches LENS_FACING_BACK.
     */
    private fun setUpBackCamera() {
        val cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
        val backCameraId = cameraManager.cameraIdList.firstOrNull {
            val characteristics = cameraManager.getCameraCharacteristics(it)
            val cameraDirection = characteristics.get(CameraCharacteristics.LENS_FACING)
            cameraDirection == CameraCharacteristics.LENS_FACING_BACK
        }

        if (backCameraId != null) {
            lensFacing = LensFacing.BACK
            closeCurrentCameraAndOpenNewOne(backCameraId, cameraManager)
        } else {
            showError(R.string.vitruve_error_switching_camera)
        }
    }


    /**
     * Registers this activity for recorder errors. It builds a new view render over the main_root
     * view, so the render captures the whole screen layout.
     */
    private fun setUpRecorder() {
        mediaRecorder.setOnErrorListener(this)
        viewRender = ViewSurfaceRender(findViewById(R.id.main_root))
    }

    /**
     * Runs only when RECORD_AUDIO is granted; without it nothing is prepared and isRecordingReady
     * is left as it was. MediaRecorder needs this order: sources, then output format, then
     * encoders and their settings, then the output file, then prepare. Its input surface is only
     * valid after prepare. Any exception resets the recorder to its idle state so a later call can
     * start over.
     */
    private fun prepareRecordView() {
        try {
            // check for audio permissions
            if (ActivityCompat.checkSelfPermission(
                    this@VitruveLiveScreenActivity, Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // setup recording from view
                updateRecordSize()
                mediaRecorder.apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setVideoSource(MediaRecorder.VideoSource.SURFACE)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    // Stereo AAC audio at 128 kbps, sampled at 48 kHz.
                    setAudioChannels(2)
                    setAudioEncodingBitRate(128_000)
                    setAudioSamplingRate(48000)
                    setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                    setVideoEncodingBitRate(bitRate)
                    setVideoFrameRate(lastConfiguredFps)
                    // The video size equals the real display size, for example 1080 by 2400 on an
                    // upright 1080x2400 panel.
                    setVideoSize(
                        viewToRecordWidth,
                        viewToRecordHeight
                    )
                }

                val fileName = generateFileName()
                // The file is added to allFiles as soon as it is created, before prepare, so
                // deleteRecordingFile removes it even if prepare then throws.
                recordingFileWithName =
                    recordingFileDir?.let { File(it, "$fileName.mp4") }?.also { allFiles.add(it) }

                if (recordingFileWithName == null) {
                    Firebase.crashlytics.recordException(Exception("prepareRecordView - error recordingFileWithName null"))
                    showErrorAndFinish(R.string.vitruve_permissions_error)
                    return
                }

                mediaRecorder.apply {
                    setOutputFile(recordingFileWithName?.absolutePath)
                    prepare()
                }
                surface = mediaRecorder.surface
                setUpRecorder()

                isRecordingReady = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mediaRecorder.reset()
        }
    }

    /**
     * A recorder error resets the recorder, is logged and reported, and ends the screen with the
     * camera error message.
     */
    override fun onError(mr: MediaRecorder, what: Int, extra: Int) {
        mediaRecorder.reset()
        Log.i("ViewRecorder", "onError = $what, extra = $extra")
        Firebase.crashlytics.recordException(Exception("Recording error - $what, $extra"))
        showErrorAndFinish(R.string.vitruve_camera_error)
    }

    override fun onInfo(mr: MediaRecorder, what: Int, extra: Int) {
        Log.i("ViewRecorder", "info recorder what = $what, extra = $extra")
    }

    /**
     * The background thread has to exist before openCamera, because openCamera passes
     * backgroundHandler. The texture listener is set before the camera opens. Only the permissions
     * still missing are requested. Once both are granted, the camera is opened and the recorder
     * prepared in the same pass.
     */
    private fun setUpCamera() {
        startBackgroundThread()

        listenersManager.setListener(object : VitruveLiveListener {
            // Picks, among the SurfaceTexture sizes at least 720 tall, the one whose ratio is
            // closest to the screen's long side over its short side. For a 2400x1080 screen the
            // target is about 2.22, so 1920x1080, at about 1.78, is off by 0.44. Ties go to the
            // size listed first. If no size is 720 tall or more, the buffer size and
            // lastPreviewSize are left unchanged.
            override fun onCameraSessionDataReady(
                texture: SurfaceTexture, cameraDevice: CameraDevice
            ) {
                val cameraId = cameraDevice.id
                val cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val map = characteristics.get(SCALER_STREAM_CONFIGURATION_MAP)!!
                val sizes = map.getOutputSizes(SurfaceTexture::class.java)
                val screenWidth = Utils.screenSize(this@VitruveLiveScreenActivity).width
                val screenHeight = Utils.screenSize(this@VitruveLiveScreenActivity).height
                val screenMaxSize = maxOf(screenWidth, screenHeight)
                val screenMinSize = minOf(screenWidth, screenHeight)
                val screenRatio = screenMaxSize.toDouble() / screenMinSize

                sizes.filter { it.height >= 720 }.minByOrNull { size ->
                    val sizeRatio = size.width.toDouble() / size.height
                    abs(screenRatio - sizeRatio)
                }?.also { bestSize ->
                    lastPreviewSize = bestSize
                    texture.setDefaultBufferSize(bestSize.width, bestSize.height)
                }

                configureTextureViewTransform()
                createCaptureSession(cameraDevice)
            }

            // Disconnection only shows a toast. Other camera errors are logged and the screen
            // ends. Every error, whatever its kind, is also passed to Crashlytics.
            override fun onError(error: VitruveLiveError) {
                if (error is VitruveLiveError.CameraDisconnected) {
                    Log.i(TAG, "Camera disconnected")
                    showToast(R.string.vitruve_camera_disconnected)
                } else if (error is VitruveLiveError.CameraError) {
                    Log.e(TAG, "Camera error ${error.code} - ${error.message}")
                    Firebase.crashlytics.recordException(Exception("Camera error ${error.code} - ${error.message}"))
                    showErrorAndFinish(R.string.vitruve_camera_error)
                }
                Firebase.crashlytics.recordException(error)
            }
        })
        binding.cameraTextureViewVitruveLiveScreen.surfaceTextureListener =
            listenersManager.surfaceTextureListener
        val permissions = listOf(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (permissions.isEmpty()) {
            openCamera()
            updateRecordSize()
            prepareRecordView()
        } else {
            ActivityCompat.requestPermissions(
                this@VitruveLiveScreenActivity, permissions.toTypedArray(), CAMERA_PERMISSION_REQ_CODE
            )
        }
    }

    /**
     * Proceeds when every result is granted or when at least the camera is granted. If audio was
     * denied, prepareRecordView skips setup and recording never becomes ready. An interrupted
     * request gives an empty grantResults, and all() is true on an empty array, so the branch
     * still runs; openCamera and prepareRecordView then check their own permissions again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val areAllPermissionsGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            CAMERA_PERMISSION_REQ_CODE -> if (areAllPermissionsGranted
                || ContextCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                openCamera()
                updateRecordSize()
                prepareRecordView()
            } else {
                Firebase.crashlytics.recordException(Exception("RequestPermissionsResult" + getString(R.string.vitruve_vbt_cam_no_permissions)))
                showErrorAndFinish(R.string.vitruve_vbt_cam_no_permissions)
            }
        }
    }

    /**
     * Every Handler made from this looper runs its work on this one thread, one message at a time.
     */
    private fun startBackgroundThread() {
        backgroundHandlerThread = HandlerThread("CameraVideoThread")
        backgroundHandlerThread.start()
        backgroundHandler = Handler(backgroundHandlerThread.looper)
    }

    /**
     * The !! inside runCatching turns a null session into a silent failure instead of a crash.
     * quitSafely lets messages already queued finish, and join blocks the calling thread until the
     * camera thread has ended.
     */
    private fun stopBackgroundThread() {
        runCatching { captureSession!!.device }.onSuccess { it.close() }
        runCatching { captureSession!! }.onSuccess { it.close() }

        runCatching {
            backgroundHandlerThread.quitSafely()
            backgroundHandlerThread.join()
        }
    }


    /**
     * Returns without doing anything when camera permission is missing. The preview surface wraps
     * the texture from listenersManager. API 28 and later use SessionConfiguration, with an
     * executor on the background looper; older systems use the list overload with
     * backgroundHandler, so both deliver the callbacks on the same thread.
     */
    private fun createCaptureSession(cameraDevice: CameraDevice) {
        if (ContextCompat.checkSelfPermission(
                this@VitruveLiveScreenActivity, Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val surfaceTexture = listenersManager.surfaceTexture
        val previewSurface = Surface(surfaceTexture)

        val previewCaptureSessionCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                captureSession = session
                val captureRequestBuilder = cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_PREVIEW
                ).apply { addTarget(previewSurface) }

                val cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
                val cameraSpecs = cameraManager.getCameraCharacteristics(cameraDevice.id)

                // Keeps only fixed ranges (lower equal to upper) strictly between 20 and 59, and
                // chooses the highest. For example, [15,30], [24,24], [30,30] and [60,60] leave 24
                // and 30, so 30 is chosen. If none qualifies, auto exposure keeps its default
                // range and lastConfiguredFps stays as it was.
                runCatching {
                    cameraSpecs.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                }.getOrNull()
                    ?.filter { it.lower == it.upper }
                    ?.filter { it.lower > 20 && it.upper < 59 }
                    ?.maxByOrNull { it.upper }?.also { range ->
                        lastConfiguredFps = range.upper
                        captureRequestBuilder.set(
                            CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range
                        )
                    }

                // The preview repeats until the session is closed. Its results are not listened
                // to, so null is passed as the capture callback.
                session.setRepeatingRequest(
                    captureRequestBuilder.build(), null, backgroundHandler
                )

                fixCameraAspectRatio()
            }

            // A failed configuration ends the screen, and the preview surface is released because
            // no session will use it.
            override fun onConfigureFailed(session: CameraCaptureSession) {
                Log.e(TAG, "Camera configuration failed")
                Firebase.crashlytics.recordException(Exception("Camera configuration failed"))
                showErrorAndFinish(R.string.vitruve_camera_error)

                previewSurface.release()
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            val outputConfiguration = OutputConfiguration(previewSurface)
            val executor = HandlerExecutor(backgroundHandlerThread.looper)

            cameraDevice.createCaptureSession(
                SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    listOf(outputConfiguration),
                    executor,
                    previewCaptureSessionCallback
                )
            )
        } else {
            cameraDevice.createCaptureSession(
                listOf(previewSurface),
                previewCaptureSessionCallback,
                backgroundHandler
            )
        }
    }

    /**
     * Runs on the UI thread and does nothing until a preview size is known. For 90 and 270
     * degrees, the view rect is mapped onto a rect of the swapped preview size centred on the
     * view. It is then scaled to cover and rotated by 90 × (rotation − 2), which gives −90 for
     * ROTATION_90 and +90 for ROTATION_270. For example, a 2400x1080 view with a 1920x1080 preview
     * is scaled by max(1080/1080, 2400/1920) = 1.25. ROTATION_0 uses the identity matrix.
     */
    private fun configureTextureViewTransform() {
        runOnUiThread {
            val screenWidth = binding.cameraTextureViewVitruveLiveScreen.width
            val screenHeight = binding.cameraTextureViewVitruveLiveScreen.height
            val previewScreenSize = lastPreviewSize ?: return@runOnUiThread

            val screenRotation =
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else windowManager.defaultDisplay)?.rotation
                    ?: return@runOnUiThread

            val matrix = Matrix()
            val texturePreviewSize =
                RectF(0f, 0f, screenWidth.toFloat(), screenHeight.toFloat())
            val cameraSize =
                RectF(
                    0f,
                    0f,
                    previewScreenSize.height.toFloat(),
                    previewScreenSize.width.toFloat()
                )

            val centerX = texturePreviewSize.centerX()
            val centerY = texturePreviewSize.centerY()

            // The camera rect uses the preview's height as its width because sensor sizes are
            // given in landscape orientation.
            if (Surface.ROTATION_90 == screenRotation || Surface.ROTATION_270 == screenRotation) {
                cameraSize.offset(
                    centerX - cameraSize.centerX(), centerY - cameraSize.centerY()
                )
                matrix.setRectToRect(texturePreviewSize, cameraSize, Matrix.ScaleToFit.FILL)
                val scale = max(
                    screenHeight.toFloat() / previewScreenSize.height,
                    screenWidth.toFloat() / previewScreenSize.width
                )
                matrix.postScale(scale, scale, centerX, centerY)
                matrix.postRotate(90f * (screenRotation - 2), centerX, centerY)
            } else if (Surface.ROTATION_180 == screenRotation) {
                matrix.postRotate(180f, centerX, centerY)
            }
            binding.cameraTextureViewVitruveLiveScreen.setTransform(matrix)
        }
    }

    /**
     * Prefers a back camera, then a front one, then whatever id comes first. With no camera at
     * all, the screen ends with an error. lensFacing is recorded from the chosen id, and an
     * unknown lens disables switching. Without camera permission it returns without opening
     * anything.
     */
    private fun openCamera() {
        val cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager

        // Try to get the back camera first
        var cameraId = cameraManager.cameraIdList.firstOrNull {
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(it)
            val cameraFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
            cameraFacing == CameraCharacteristics.LENS_FACING_BACK
        }

        // If back camera is not found, try to get the front camera
        if (cameraId == null) {
            cameraId = cameraManager.cameraIdList.firstOrNull {
                val cameraCharacteristics = cameraManager.getCameraCharacteristics(it)
                val cameraFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
                cameraFacing == CameraCharacteristics.LENS_FACING_FRONT
            }

            if (cameraId == null) {
                // If neither front nor back camera is found, get the first available camera
                cameraId = cameraManager.cameraIdList.firstOrNull()
            }
        }

        if (cameraId == null) {
            Firebase.crashlytics.recordException(Exception("openCamera - cameraId null"))
            showErrorAndFinish(R.string.vitruve_camera_error)
            return
        }

        val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
        lensFacing = when (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)) {
            CameraCharacteristics.LENS_FACING_FRONT -> LensFacing.FRONT
            CameraCharacteristics.LENS_FACING_BACK -> LensFacing.BACK
            else -> LensFacing.OTHER
        }

        if (lensFacing == LensFacing.OTHER) {
            binding.switchCameraButtonVitruveLiveScreen.isEnabled = false
        }

        if (ActivityCompat.checkSelfPermission(
                this@VitruveLiveScreenActivity, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            cameraManager.openCamera(
                cameraId, listenersManager.cameraDeviceStateCallback, backgroundHandler
            )
        }
    }

    /**
     * Uses the current time in epoch milliseconds, so two takes get different names unless both
     * are made within the same millisecond.
     */
    private fun generateFileName(): String {
        return "Vitruve-Live-" + Date().time
    }

    /**
     * The start event is logged even when the recorder is not ready, and in that case nothing else
     * happens. After start succeeds, the screen switches to recording mode and the view render
     * begins drawing into the recorder surface at the recording size. isRecording is set last, so
     * the view model's readiness check only turns true once drawing has begun.
     */
    private fun recordScreen() {
        sendStartRecordingRecordToAnalytics()
        if (isRecordingReady) {
            // A failing start is reported and shown, and the screen stays as it was, not recording.
            try {
                mediaRecorder.start()
            } catch (e: Exception) {
                e.printStackTrace()
                Firebase.crashlytics.recordException(Exception("mediaRecorder.start() - ${e.message}"))
                showError(R.string.vitruve_camera_error)
                return
            }
            Log.d("RECORD", "Recording started")
            (ResourcesCompat(this@VitruveLiveScreenActivity).getDrawable(R.drawable.ic_stop_video))
                .apply {
                    binding.recordButtonVitruveLiveScreen.setImageDrawable(this)
                }

            binding.apply {
                closeButtonVitruveLiveScreen.visibility = View.GONE
                addWidgetsButtonVitruveLiveScreen.visibility = View.GONE
                vitruveLogoImageViewVitruveLiveScreen.visibility = View.VISIBLE
                stopwatchMaterialCardViewVitruveLiveScreen.visibility = View.VISIBLE
            }
            vitruveLiveViewModel.startRecordStopwatch()

            // Each widget's hide button is made invisible for the length of the take and is shown
            // again in stopRecording.
            allWidgets().forEach {
                it.root.findViewById<AppCompatImageButton>(R.id.hide_button_widget).visibility =
                    View.INVISIBLE
            }

            viewRender.onSurfaceCreated(surface)
            viewRender.onSurfaceChanged(viewToRecordWidth, viewToRecordHeight)

            isRecording = true
        }
    }

    /**
     * Does nothing unless a take is running. Drawing stops before the recorder stops, because the
     * render writes into the recorder's surface. reset returns the recorder to idle, so
     * prepareRecordView must run again before the next take; the launcher callback does this. A
     * missing output file ends the screen. Otherwise the file path goes to the review screen.
     */
    private fun stopRecording() {
        if (isRecordingReady && isRecording) {
            runCatching {
                viewRender.onSurfaceDestroy(surface)
                mediaRecorder.stop()
            }
            runCatching { mediaRecorder.reset() }
            isRecording = false

            (ResourcesCompat(this@VitruveLiveScreenActivity).getDrawable(R.drawable.ic_record_video))
                .apply {
                    binding.recordButtonVitruveLiveScreen.setImageDrawable(this)
                }
            Log.d("RECORD", "Recording completed")

            binding.apply {
                closeButtonVitruveLiveScreen.visibility = View.VISIBLE
                addWidgetsButtonVitruveLiveScreen.visibility = View.VISIBLE
                vitruveLogoImageViewVitruveLiveScreen.visibility = View.GONE
                stopwatchMaterialCardViewVitruveLiveScreen.visibility = View.GONE
            }
            vitruveLiveViewModel.stopRecordStopwatch()

            allWidgets().forEach {
                it.root.findViewById<AppCompatImageButton>(R.id.hide_button_widget).visibility =
                    View.VISIBLE
            }

            if (recordingFileWithName?.exists() != true) {
                Firebase.crashlytics.recordException(Exception("stopRecording" + getString(R.string.vitruve_file_not_found)))
                showErrorAndFinish(R.string.vitruve_file_not_found)
                return
            }

            val filePath = recordingFileWithName!!.path

            // The flag is set together with the launch, so an onDestroy that follows leaves the
            // files for the review screen. The widgets are then cleared for the next take.
            runOnUiThread {
                val intent = VitruveLiveVideoReviewIntent(
                    context = this@VitruveLiveScreenActivity,
                    data = VitruveLiveVideoReviewIntent.Data(filePath = filePath)
                )
                vitruveLiveLauncher.launch(intent)
                launchedVideoReviewActivity = true
                resetWidgets()
            }
        }
    }

    /**
     * Deletes the current take and every file created in this screen through the vitruveDelete
     * extension.
     */
    private fun deleteRecordingFile() {
        recordingFileWithName?.vitruveDelete(this)
        allFiles.forEach {
            it.vitruveDelete(this)
        }
    }

    /**
     * Posts to the UI thread because callers include camera and recorder callbacks on other
     * threads. finish() is passed as the error's callback, so the screen ends from that callback.
     */
    private fun showErrorAndFinish(
        @StringRes error: Int
    ) {
        runOnUiThread {
            showError(error, { finish() }, null)
        }
    }

    /**
     * Puts every repetition the view model holds under "VITRUVE_LIVE_REPS_KEY" with RESULT_OK and
     * finishes. The close button, back press and the review result all use this same path.
     */
    private fun returnRepetitions() {
        Intent().apply {
            putExtra(
                "VITRUVE_LIVE_REPS_KEY", VitruveLiveRepetitionsList(vitruveLiveViewModel.getRepetitions())
            )
        }.also {
            setResult(Activity.RESULT_OK, it)
        }
        finish()
    }

    private fun sendPerformRepRecordToAnalytics() {
        firebaseAnalytics.logEvent(RECORD_TRAINING_PERFORM_REP_EVENT.title, Bundle())
    }

    private fun sendStartRecordingRecordToAnalytics() {
        firebaseAnalytics.logEvent(RECORD_TRAINING_START_RECORD_EVENT.title, Bundle())
    }

    private fun sendFinishButtonClickRecordToAnalytics() {
        firebaseAnalytics.logEvent(RECORD_TRAINING_EXIT_EVENT.title, Bundle())
    }

    /**
     * cameraType is "1" when switching from the front to the back camera and "0" when switching to
     * the front one.
     */
    private fun sendSwitchCameraStateRecordToAnalytics(cameraType: String) {
        val params = Bundle()
        params.putString("cameraPosition", cameraType)

        firebaseAnalytics.logEvent(RECORD_TRAINING_SWITCH_CAMERA_EVENT.title, params)
    }

    private fun sendHideWidgetRecordToAnalytics(widget: ViewBinding) {
        val params = Bundle()
        params.putString("widget", getWidgetType(widget).title)

        firebaseAnalytics.logEvent(RECORD_TRAINING_HIDE_WIDGET_EVENT.title, params)
    }

    /**
     * Sends the types of all widgets in the list joined with semicolons, together with the
     * exercise id.
     */
    private fun sendShowWidgetRecordToAnalytics(widget: List<ViewBinding>) {
        val params = Bundle()
        params.putString("widget", createStringFromWidgets(widget))
        params.putString("exercise", intentData.exercise.id)

        firebaseAnalytics.logEvent(RECORD_TRAINING_ADD_WIDGET_EVENT.title, params)
    }

    /**
     * Each title is followed by a ";", so two widgets give "A;B;" with a trailing separator, and
     * an empty list gives an empty string.
     */
    private fun createStringFromWidgets(widget: List<ViewBinding>): String {
        var result = ""
        widget.indices.forEach { index ->
            result += getWidgetType(widget[index]).title + ";"
        }
        return result
    }

    /**
     * Matches by equality against the first five bindings; anything else, including the main
     * velocity binding, maps to MAIN_VELOCITY.
     */
    private fun getWidgetType(widget: ViewBinding) =
        when (widget) {
            binding.romWidgetIncludeVitruveLiveScreen -> WidgetType.ROM
            binding.meanPowerWidgetIncludeVitruveLiveScreen -> WidgetType.MEAN_POWER
            binding.fatigueWidgetIncludeVitruveLiveScreen -> WidgetType.FATIGUE
            binding.liftWeightWidgetIncludeVitruveLiveScreen -> WidgetType.WEIGHT
            binding.peakVelocityWidgetIncludeVitruveLiveScreen -> WidgetType.PEAK_VELOCITY
            else -> WidgetType.MAIN_VELOCITY
        }

    /**
     * Copies each stopwatch text from the view model into the label. The label is only visible
     * while recording.
     */
    private fun observeRecordStopwatchTime() {
        vitruveLiveViewModel.recordStopwatchTime.observe(this) {
            binding.stopwatchTextviewVitruveLiveScreen.text = it
        }
    }

    /**
     * Clears every value, empties the bar with a transparent tint, hides the arrow and shows the
     * no-data text in the main velocity value. setUpWidgetDetails then restores titles and units,
     * the starting bar maximum, the lift weight and the stored visibility.
     */
    private fun resetWidgets() {
        with(binding) {
            romWidgetIncludeVitruveLiveScreen.valueTextViewWidget.text = ""
            romWidgetIncludeVitruveLiveScreen.valueTextViewWidget.text =
                ""
            meanPowerWidgetIncludeVitruveLiveScreen.valueTextViewWidget.text =
                ""
            fatigueWidgetIncludeVitruveLiveScreen.valueTextViewWidget.text =
                ""
            peakVelocityWidgetIncludeVitruveLiveScreen.valueTextViewWidget.text =
                ""

            mainVelocityWidgetIncludeVitruveLiveScreen.valueTextViewWidget.text =
                ""
            mainVelocityWidgetIncludeVitruveLiveScreen.progressBar.progress = 0
            mainVelocityWidgetIncludeVitruveLiveScreen.progressBar.progressTintList =
                ColorStateList.valueOf(
                    ResourcesCompat(this@VitruveLiveScreenActivity).getColor(
                        R.color.transparent
                    )
                )
            mainVelocityWidgetIncludeVitruveLiveScreen.arrowImageView.visibility =
                View.INVISIBLE
            mainVelocityWidgetIncludeVitruveLiveScreen.valueTextViewWidget
                .setText(
                    ResourcesCompat(this@VitruveLiveScreenActivity)
                        .getString(R.string.vitruve_no_data)
                )

            setUpWidgetDetails()
        }
    }

    /**
     * OTHER covers any lens that reports neither front nor back; switching is disabled while it is
     * in use.
     */
    enum class LensFacing {
        BACK, FRONT, OTHER
    }

    companion object {
        /**
         * Fragment tag used both to show the encoder selector and to check whether one is already
         * open.
         */
        private const val ENCODER_SELECTOR_TRAINING_SCREEN = "encoder-selector-vitruve-live-screen"

        /**
         * Request code that onRequestPermissionsResult matches for the camera and audio request.
         */
        const val CAMERA_PERMISSION_REQ_CODE = 10
        const val TAG = "VBTLive"
        private const val ZERO = 0
        /**
         * Boolean result extra read in vitruveLiveLauncher's callback.
         */
        const val CONTINUE_TO_TRAINING_SCREEN = "CONTINUE_TO_TRAINING_SCREEN"
    }
}
