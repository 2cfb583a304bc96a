/*
 * Shows the measured results of one recorded quick-test repetition and lets the user pick a
 * percentage of the estimated one-rep max to see the matching load. It loops the recorded video
 * muted and lets the user share, export, open, save or go back to edit the repetition. The
 * repetition arrives through the launching intent, and the view model formats its values in the
 * user's units. Saving goes through the view model, whose result LiveData drives a success dialog
 * that jumps to the main menu. The ExoPlayer is created and released across lifecycle callbacks,
 * keeping the playback position and allowing one delayed retry after a playback error; the video
 * file is deleted when the activity is destroyed.
 */
package fit.vitruve.vitruve.presentation.views.quickTestReviewScreen

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ActivityQuickTestReviewScreenBinding
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuActivityIntent
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.ShareContentUtils
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSuccess
import fit.vitruve.vitruve.presentation.utils.extensions.showToast
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar
import fit.vitruve.vitruve.presentation.utils.extensions.vitruveDelete
import fit.vitruve.vitruve.presentation.utils.extensions.vitruveUri
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import java.io.File
import java.math.BigDecimal
import kotlin.math.roundToInt

class QuickTestReviewScreenActivity : VitruveActivity() {
    companion object {
        /**
         * Passed to setResult when the user chooses to edit, so the launching screen can tell that
         * outcome apart from Activity.RESULT_OK after a save.
         */
        const val EDIT_VIDEO_RESULT_CODE = 10
        private const val TAG = "QuickTestReview"
    }

    /**
     * Lazy because the intent can only be read once the activity exists; every later read reuses
     * the same parsed data, including a video path that may be null.
     */
    private val intentData by lazy { QuickTestReviewScreenActivityIntent.Data(intent) }

    private val binding by lazy { ActivityQuickTestReviewScreenBinding.inflate(layoutInflater) }

    private val quickTestViewModel by injectedViewModels<QuickTestReviewScreenViewModel>()

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     * It receives the permission request that saveMediaFileCompat may launch from the share
     * button, and finishes that save through the pre-Android-10 path.
     */
    private val storagePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Every requested permission must be granted; a single denial ends in the permissions
        // error toast.
        if (it.values.all { value -> value }) { // Permissions were granted
            intentData.videoFilePath?.let { filePath ->
                val file = File(filePath)

                when (ShareContentUtils.saveMediaFileBelowAndroid10(file, Environment.DIRECTORY_MOVIES)) {
                    ShareContentUtils.SaveMediaFileResult.FileNotFound -> showToast(R.string.vitruve_file_not_found)
                    ShareContentUtils.SaveMediaFileResult.Success -> showToast(
                        ResourcesCompat(this@QuickTestReviewScreenActivity).getString(R.string.vitruve_document_save_success, "sdcard/Movies")
                    )

                    else -> showToast(R.string.vitruve_error)
                }
            } ?: showToast(R.string.vitruve_file_not_found)
        } else
            showToast(R.string.vitruve_permissions_error)
    }

    /**
     * Kept across releasePlayer and initializePlayer so a rebuilt player resumes where the
     * previous one stopped instead of from zero.
     */
    private var playbackPosition = 0L
    private var player: ExoPlayer? = null
    /**
     * Set once the single delayed retry has been scheduled and never reset, so at most one retry
     * happens per activity instance.
     */
    private var retried = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The title uses the localized exercise name, falling back to the default name carried in
        // the intent.
        supportActionBar?.title = ExerciseName.localizedNameOrDefault(this, intentData.newVBTCamRepetition.exerciseUniqueName, intentData.exerciseDefaultName)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setUpUi()
    }

    override fun onStart() {
        super.onStart()
        // On API 24 and above the player lives from onStart to onStop; below 24 it lives from
        // onResume to onPause, matching the release calls in onPause and onStop.
        if (Util.SDK_INT >= 24) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // Also covers API 24+ when onStart produced no player, for example because the file was
        // missing; initializePlayer returns at once if a player already exists.
        if (Util.SDK_INT < 24 || player == null) {
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()

        if (Util.SDK_INT < 24) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT >= 24) {
            releasePlayer()
        }
    }

    override fun onBackPressed() {
        // The progress bar shows while a save is running, and back is blocked then so the activity
        // is not closed before the save result arrives.
        if (binding.loadingProgressBarQuickTestReview.isShowing.not())
            super.onBackPressed()
        else
            showSnackbar(binding.root, R.string.vitruve_loading_please_wait)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Deletes the recorded video; runCatching swallows any failure so destruction always
        // completes.
        runCatching {
             intentData.videoFilePath?.let {
                File(it).vitruveDelete(this)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.quick_test_review_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.save_action_quick_test_review_menu -> {
                showAcceptFinishDialog()
                true
            }
            R.id.edit_action_quick_test_review_menu -> {
                // The result code is set before finish so the caller receives it; the edit choice
                // is logged under the back-action analytics event.
                setResult(EDIT_VIDEO_RESULT_CODE)
                sendQuickTestEditAction()
                finish()

                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }

    private fun setUpUi() {
        setUpTextViews()
        setUpWeightToLiftSlider()
        // The slider starts at 80%, and the labels are filled explicitly for that value rather
        // than relying on the change listener.
        binding.weightToLiftSlider.value = 80f
        updateViewsForSliderValue(80f)
        setUpShareVideoButton()
        setUpOpenVideoButton()

        // Called here as well as from onStart and onResume; the null check at the start of
        // initializePlayer makes the later calls no-ops while a player exists.
        initializePlayer()

        observeSaveTrainingResult()
    }

    private fun setUpTextViews() {
        binding.oneRepMaxValueTextViewQuickTestReview.text = quickTestViewModel.convertAndFormat(UnitWithValue.SIWeight(intentData.newVBTCamRepetition.oneRepMax), includeSymbol = false)
        // Unit label beside the bare one-rep max value: kg for metric, lb for any other system.
        binding.oneRepMaxValueSystemViewQuickTestReview.text = when(sessionData.user.preferredSystemOfMeasurement) {
            SystemOfMeasurement.METRIC -> getString(R.string.vitruve_kg_string)
            else -> getString(R.string.vitruve_lb_string)
        }

        quickTestViewModel.convertAndFormat(UnitWithValue.SIWeight(intentData.newVBTCamRepetition.oneRepMax), includeSymbol = true)
        binding.averageVelocityTextViewQuickTestReview.text = quickTestViewModel.convertAndFormat(UnitWithValue.SISpeed(intentData.newVBTCamRepetition.averageVelocity), includeSymbol = true)
        binding.liftWeightTextViewQuickTestReview.text = quickTestViewModel.convertAndFormat(UnitWithValue.SIWeight(intentData.newVBTCamRepetition.liftWeight), includeSymbol = true)
        binding.rangeOfMotionTextViewQuickTestReview.text = quickTestViewModel.convertAndFormat(UnitWithValue.SILength(intentData.newVBTCamRepetition.rangeOfMotion), includeSymbol = true)

    }

    private fun setUpWeightToLiftSlider() {
        binding.weightToLiftSlider.addOnChangeListener { _, value, _ -> updateViewsForSliderValue(value) }
    }

    private fun updateViewsForSliderValue(value: Float) {
        // Rounds the slider value to a whole percent, e.g. 79.6 becomes 80.
        val percentage = value.roundToInt()

        binding.oneRepMaxPercentageTextViewQuickTest.text = "$percentage%"
        // The percent becomes a two-decimal fraction, e.g. 80 gives 80.00 / 100.00 = 0.80, because
        // Kotlin's BigDecimal division keeps the dividend's scale of two. A one-rep max of 100 kg
        // then shows 80 kg, converted to the user's units.
        binding.weightToLiftTextViewQuickTestReview.text = quickTestViewModel.convertAndFormat(
            UnitWithValue.SIWeight(intentData.newVBTCamRepetition.oneRepMax * (percentage.toBigDecimal().setScale(2) / BigDecimal("100.00"))), includeSymbol = true)
    }

    private fun setUpShareVideoButton() {
        binding.shareVideoButtonQuickTest.setOnClickListener {
            // A missing file yields a null URI and falls through to fileNotFoundError; otherwise
            // the share sheet is started and the same file is also exported to the Movies folder.
            Utils.filePathToUriIfExists(intentData.videoFilePath)?.let { videoUri ->
                startActivity(ShareContentUtils.shareFileIntent(videoUri, this))

                val file = intentData.videoFilePath?.let { filePath -> File(filePath) }

                // The export needs the File itself, so the path is turned into one and checked
                // again before saving.
                if (file == null || file.exists().not()) {
                    showToast(R.string.vitruve_file_not_found)
                    return@setOnClickListener
                }

                // PermissionsRequested means the save continues in storagePermissionsLauncher;
                // only a direct Success logs the export event here.
                when (val result = ShareContentUtils.saveMediaFileCompat(file, this, MimeTypes.VIDEO_MP4, Environment.DIRECTORY_MOVIES, storagePermissionsLauncher)) {
                    is ShareContentUtils.SaveMediaFileResult.Success -> {
                        // a success response
                        showToast(ResourcesCompat(this).getString(R.string.vitruve_document_save_success, "sdcard/Movies"))
                        sendQuickTestExportAction()
                    }

                    is ShareContentUtils.SaveMediaFileResult.PermissionsRequested -> {/* Waiting for result */
                    }

                    is ShareContentUtils.SaveMediaFileResult.FileNotFound -> {
                        showError(R.string.vitruve_file_not_found)
                    }

                    is ShareContentUtils.SaveMediaFileResult.OtherError -> {
                        showError(R.string.vitruve_error)
                    }
                }
            } ?: run { fileNotFoundError() }
        }
    }

    private fun setUpOpenVideoButton() {
        binding.openVideoButtonQuickTestReview.setOnClickListener {
            Utils.filePathToUriIfExists(intentData.videoFilePath)?.let { videoUri ->
                sendQuickTestExpandAction()
                val intent = Intent(Intent.ACTION_VIEW)
                    .apply {
                        // The type is resolved for the URI through the content resolver, and the
                        // read flag grants the receiving app access to that content URI.
                        setDataAndType(videoUri, contentResolver.getType(videoUri))
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                // If no app can handle the video, the failure is only logged and the user sees
                // nothing.
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.w(TAG, "No app can open the video", e)
                }
            } ?: run { fileNotFoundError() }
        }
    }

    private fun initializePlayer() {
        // An existing player is kept, so repeated calls from onCreate, onStart and onResume build
        // at most one.
        if (player != null) {
            return
        }

        val file = intentData.videoFilePath?.let { File(it) }

        // Without an existing file no player is built, leaving player null so a later onResume
        // tries again.
        if (file == null || file.exists().not()) {
            showError(R.string.vitruve_file_not_found)
            return
        }

        val uri = file.vitruveUri(this)

        val player = ExoPlayer.Builder(this).build()
        player.addListener(object : Player.Listener {
            // On a playback error the player is released, saving its position, and one delayed
            // rebuild is attempted.
            override fun onPlayerError(error: PlaybackException) {
                releasePlayer()
                retryInitializePlayer()
            }
        })


        binding.videoPlayerViewQuickTestReview.player = player
        // Controls are hidden; together with volume 0, playWhenReady and REPEAT_MODE_ALL below,
        // the video plays automatically, silently and in a loop.
        binding.videoPlayerViewQuickTestReview.useController = false

        val mediaItem = MediaItem.fromUri(uri)

        player.setMediaItem(mediaItem)
        player.volume = 0f
        player.playWhenReady = true
        player.repeatMode = Player.REPEAT_MODE_ALL
        // Seeks before prepare so playback starts from the position saved by the last
        // releasePlayer.
        player.seekTo(playbackPosition)

        player.prepare()

        // Stored only after the player is fully configured, so the null checks elsewhere never see
        // a half-built player.
        this.player = player
    }

    private fun retryInitializePlayer() {
        // Skips when a player already exists or the one retry has been used.
        if (player != null || retried) {
            return
        }

        // Runs 300 ms later, by which time the activity may have been stopped or a lifecycle
        // callback may have rebuilt the player.
        Utils.runAfterDelay(300L) {
            // The required state mirrors the lifecycle hooks, STARTED on API 24+ and RESUMED
            // below, so no player is built while the activity should have none.
            if (this@QuickTestReviewScreenActivity.player != null ||
                !lifecycle.currentState.isAtLeast(if (Util.SDK_INT >= 24) Lifecycle.State.STARTED else Lifecycle.State.RESUMED)) {
                return@runAfterDelay
            }

            val file = intentData.videoFilePath?.let { File(it) }

            if (file == null || file.exists().not()) {
                showError(R.string.vitruve_file_not_found)
                return@runAfterDelay
            }

            val uri = file.vitruveUri(this)

            val player = ExoPlayer.Builder(this).build()
            player.addListener(object : Player.Listener {
                // This listener only shows a toast, so a second playback error neither releases
                // the player nor retries.
                override fun onPlayerError(error: PlaybackException) {
                    this@QuickTestReviewScreenActivity.showToast(R.string.vitruve_error)
                }
            })

            binding.videoPlayerViewQuickTestReview.player = player
            binding.videoPlayerViewQuickTestReview.useController = false

            val mediaItem = MediaItem.fromUri(uri)

            player.setMediaItem(mediaItem)
            player.volume = 0f
            player.playWhenReady = true
            player.repeatMode = Player.REPEAT_MODE_ALL
            player.seekTo(playbackPosition)

            player.prepare()

            this@QuickTestReviewScreenActivity.player = player
        }

        // Marked as used as soon as the retry is scheduled, even if the delayed block later
        // returns early.
        retried = true
    }

    private fun releasePlayer() {
        player?.let {
            // The position is captured before release so the next player can seek to it.
            playbackPosition = it.currentPosition
            it.release()
        }
        // Cleared so initializePlayer and the retry treat the player as absent.
        player = null
    }

    /**
     * Every emission hides the progress bar, which lets back work again; a null value does nothing
     * else.
     */
    private fun observeSaveTrainingResult() = quickTestViewModel.saveTrainingResult.observe(this) {
        binding.loadingProgressBarQuickTestReview.hide()

        when (it) {
            null -> return@observe
            is ResultWithError.Error -> {
                showError(it.errorValue)
            }
            is ResultWithError.Success -> {
                showSuccess(
                    R.string.vitruve_repetition_saved_correctly,
                    {
                        // On confirming the success dialog the caller gets RESULT_OK, the main
                        // menu opens at the navigation_equation_rm destination, and this screen
                        // finishes.
                        setResult(Activity.RESULT_OK)
                        startActivity(MainMenuActivityIntent(this@QuickTestReviewScreenActivity, MainMenuActivityIntent.Data(true, R.id.navigation_equation_rm)))
                        finish()
                    },
                    null)
            }
        }
    }

    private fun showAcceptFinishDialog() {
        VitruveAlertDialogBuilder(this)
            .setTitle(R.string.vitruve_finish_quick_test)
            .setMessage(R.string.vitruve_quick_test_save_message)
            .setPositiveButton(R.string.vitruve_save) { _, _ ->
                sendQuickTestSaveAction()
                // The progress bar stays up until observeSaveTrainingResult receives the save
                // outcome, and back is blocked meanwhile.
                binding.loadingProgressBarQuickTestReview.show()

                quickTestViewModel.saveVBTCamRepetition(intentData.newVBTCamRepetition)
            }
            .setNegativeButton(R.string.vitruve_discard) { dialog, _ ->
                sendQuickTestDiscardAction()
                // Discard only closes the dialog; the user stays on this screen and the video is
                // kept until the activity is destroyed.
                dialog.dismiss()
            }
            .show()
    }

    private fun fileNotFoundError() = showError(R.string.vitruve_file_not_found)

    private fun sendQuickTestSaveAction() {
        // Each analytics helper logs its event name with an empty parameter bundle.
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.VBT_CAM_QUICK_TEST_SAVE_ACTION_EVENT.title, Bundle())
    }

    private fun sendQuickTestDiscardAction() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.VBT_CAM_QUICK_TEST_DISCARD_ACTION_EVENT.title, Bundle())
    }

    private fun sendQuickTestEditAction() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.VBT_CAM_QUICK_TEST_BACK_ACTION_EVENT.title, Bundle())
    }

    private fun sendQuickTestExportAction() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.VBT_CAM_QUICK_TEST_EXPORT_EVENT.title, Bundle())
    }

    private fun sendQuickTestExpandAction() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.VBT_CAM_QUICK_TEST_EXPAND_EVENT.title, Bundle())
    }
}
