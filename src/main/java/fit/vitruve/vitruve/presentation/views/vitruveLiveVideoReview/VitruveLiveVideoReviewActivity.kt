/*
 * Shows a just-recorded video file for review and lets the user save it to the Movies collection,
 * share it, or leave, and it deletes the file when the activity is destroyed. An ExoPlayer is
 * built on start or resume and released on stop or pause, depending on SDK level, and
 * playbackPosition carries the position across each release and rebuild. Once the player reports a
 * known duration, the listener connects the custom video controls to the player through a
 * MediaPlayerInterface adapter and a per-frame step. Saving may first launch a storage permission
 * request, and its result is handled in a separate callback.
 */
package fit.vitruve.vitruve.presentation.views.vitruveLiveVideoReview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.util.Util
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityVitruveLiveVideoReviewBinding
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.MediaPlayerInterface
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ShareContentUtils
import fit.vitruve.vitruve.presentation.utils.VideoUtils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSuccess
import fit.vitruve.vitruve.presentation.utils.extensions.showToast
import fit.vitruve.vitruve.presentation.utils.extensions.vitruveDelete
import fit.vitruve.vitruve.presentation.utils.extensions.vitruveUri
import java.io.File
import kotlin.properties.Delegates

class VitruveLiveVideoReviewActivity : VitruveActivity() {
    private val binding by lazy {
        ActivityVitruveLiveVideoReviewBinding.inflate(layoutInflater)
    }
    private val intentData: VitruveLiveVideoReviewIntent.Data by lazy {
        VitruveLiveVideoReviewIntent.Data(intent)
    }
    /**
     * Assigned in initializePlayer before the listener or the seek parameters read it. Reading it
     * earlier throws IllegalStateException.
     */
    private var singleFrameTimeInMilliseconds by Delegates.notNull<Long>()
    private val recordingFileWithName: File by lazy { File(intentData.filePath) }
    /**
     * Position saved by releasePlayer so that a rebuilt player resumes there. It is 0 on the first
     * start.
     */
    private var playbackPosition: Long = 0
    private var player: ExoPlayer? = null
    private val exoPlayerListener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            player?.let { player ->
                val duration = player.duration
                // The duration is TIME_UNSET until the media has loaded far enough to know it, so
                // the seek bar and controls are set up only once a real duration arrives. Later
                // timeline changes run this block again.
                if (duration != C.TIME_UNSET) {
                    // Seek bar values are in milliseconds: max is the video length and progress is
                    // the restored position.
                    binding.videoControlsView.getSeekBar().max = duration.toInt()
                    binding.videoControlsView.getSeekBar().progress =
                        this@VitruveLiveVideoReviewActivity.playbackPosition.toInt()
                    binding.videoControlsView.setUpWithVideoView(
                        object : MediaPlayerInterface {
                            override fun play() {
                                player.play()
                            }

                            override fun pause() {
                                player.pause()
                            }

                            override val isPlaying: Boolean
                                get() = player.isPlaying

                            override fun seekTo(milliseconds: Long) {
                                player.seekTo(milliseconds)
                            }

                            override fun getCurrentPosition(): Long {
                                return player.currentPosition
                            }
                        },
                        singleFrameTimeInMilliseconds
                    )
                }
                super.onTimelineChanged(timeline, reason)
            }
        }
    }
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. The granted/denied map goes to handleStoragePermissionResult.
     */
    private val storagePermissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            handleStoragePermissionResult(result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Builds the player here already. The later onStart or onResume calls then return early
        // because player is non-null.
        setUpUi()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // With no menu to inflate into, it reports false, so no options menu is shown.
        menu ?: return false
        menuInflater.inflate(R.menu.vituve_live_video_review_menu, menu)
        return true
    }

    override fun onStart() {
        super.onStart()
        // On API 24 and above the player lives from onStart to onStop. Below 24 it lives from
        // onResume to onPause, and the mirrored checks in onPause and onStop release it.
        if (Util.SDK_INT >= 24) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // On API 24 and above this only rebuilds when no player exists; initializePlayer is a
        // no-op otherwise.
        if ((Util.SDK_INT < 24) || (player == null)) {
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                // Up navigation returns RESULT_OK without extras, unlike a successful save, which
                // adds CONTINUE_TO_TRAINING_SCREEN.
                setResult(Activity.RESULT_OK)
                finish()
                // finish() only schedules teardown, so the analytics call after it still runs.
                sendCancelRecordToAnalytics()
                true
            }

            R.id.save_button_vitruve_live_video_review_menu -> {
                saveMediaFileCompat()
                true
            }

            R.id.share_video_vitruve_live_video_review_menu -> {
                shareVideo()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    override fun onDestroy() {
        super.onDestroy()
        // Deletes the reviewed recording whenever the activity is destroyed. A throwable from
        // cleanUp skips the delete, and any throwable is sent to Crashlytics and logged instead of
        // crashing.
        try {
            binding.videoControlsView.cleanUp()
            recordingFileWithName.vitruveDelete(this)
        } catch (exception: Throwable) {
            Firebase.crashlytics.recordException(exception)
            Log.e(TAG, exception.message.orEmpty())
        }
    }

    private fun setUpUi() {
        initializePlayer()
    }

    private fun initializePlayer() {
        // Guard that keeps the repeated calls from onCreate, onStart and onResume to a single
        // player.
        if (player != null) return
        val player = ExoPlayer.Builder(this).build()
        val videoUri = recordingFileWithName.vitruveUri(this)
        // Measured before the listener is attached, because onTimelineChanged hands this value to
        // the controls.
        singleFrameTimeInMilliseconds =
            VideoUtils.videoFrameTimeInMilliseconds(recordingFileWithName.path)

        player.addListener(exoPlayerListener)

        binding.videoPlayerViewVitruveLive.player = player
        // The built-in controller is hidden; videoControlsView supplies the controls once the
        // listener fires.
        binding.videoPlayerViewVitruveLive.useController = false
        val mediaItem = MediaItem.fromUri(videoUri)
        player.setMediaItem(mediaItem)
        player.playWhenReady = false
        // SeekParameters take microseconds, so frame milliseconds × 1000 / 2 lets a seek land up
        // to half a frame before or after the target. For example, a 33 ms frame gives 16500 µs
        // each way.
        player.setSeekParameters(
            SeekParameters(
                singleFrameTimeInMilliseconds * 1000 / 2,
                singleFrameTimeInMilliseconds * 1000 / 2,
            )
        )
        // Seeks before prepare so playback resumes at the position saved by releasePlayer, and the
        // seek bar is set to match.
        player.seekTo(playbackPosition)
        binding.videoControlsView.getSeekBar().progress = playbackPosition.toInt()
        player.prepare()
        this.player = player
    }

    private fun releasePlayer() {
        // The listener is removed and currentPosition is read before release(), so the next
        // initializePlayer resumes from it.
        binding.videoControlsView.cleanUp()
        player?.let { exoPlayer ->
            exoPlayer.removeListener(exoPlayerListener)
            playbackPosition = exoPlayer.currentPosition
            exoPlayer.release()
        }
        player = null
    }

    /**
     * Passes a callback that sets RESULT_CANCELED and finishes the activity; the last argument is
     * null.
     */
    private fun showErrorAndFinish(@StringRes errorMessage: Int) {
        showError(
            errorMessage,
            {
                setResult(Activity.RESULT_CANCELED)
                finish()
            },
            null
        )
    }

    private fun shareVideo() {
        // Logs the share event and starts the chooser only when an intent is returned. On null,
        // the user sees file-not-found and the screen closes.
        ShareContentUtils.shareFileIntent(file = recordingFileWithName, context = this)?.run {
            sendShareRecordToAnalytics()
            startActivity(this)
        } ?: showErrorAndFinish(R.string.vitruve_file_not_found)
    }

    private fun handleStoragePermissionResult(result: Map<String, Boolean>) {
        // An empty result map counts as granted; otherwise every requested permission must be
        // granted.
        val shouldSaveFile = result.isEmpty() || result.values.all { it == true }
        if (shouldSaveFile) {
            when (
                ShareContentUtils.saveMediaFileBelowAndroid10Updated(
                    file = recordingFileWithName,
                    contentResolver = contentResolver
                )
            ) {
                is ShareContentUtils.SaveMediaFileResult.FileNotFound -> {
                    showToast(R.string.vitruve_file_not_found)
                }

                is ShareContentUtils.SaveMediaFileResult.Success -> {
                    // Success on the permission path shows the document message and keeps the
                    // screen open. The direct path in saveMediaFileCompat shows a different
                    // message and finishes.
                    val successMessage = ResourcesCompat(this)
                        .getString(
                            R.string.vitruve_document_save_success,
                            "sdcard/Movies"
                        )
                    showToast(successMessage)
                }

                else -> {
                    showToast(R.string.vitruve_error)
                }
            }
        } else {
            // Storage permission denied
            showToast(R.string.vitruve_permissions_error)
        }
    }

    /**
     * Either saves at once or launches the permission request. In the second case the outcome
     * arrives later in handleStoragePermissionResult, so PermissionsRequested needs no action
     * here.
     */
    private fun saveMediaFileCompat() {
        val callbackResult =
            ShareContentUtils.saveMediaFileCompatUpdated(
                file = recordingFileWithName,
                context = this,
                mimeType = "video/mp4",
                environmentDcim = Environment.DIRECTORY_MOVIES,
                storagePermissionsLauncher = storagePermissionsLauncher,
                contentResolver = contentResolver
            )
        // File-not-found, other and IO errors each show a dialog and close with RESULT_CANCELED.
        when (callbackResult) {
            is ShareContentUtils.SaveMediaFileResult.FileNotFound -> {
                showErrorAndFinish(R.string.vitruve_file_not_found)
            }

            is ShareContentUtils.SaveMediaFileResult.OtherError -> {
                showErrorAndFinish(R.string.vitruve_error)
            }

            is ShareContentUtils.SaveMediaFileResult.PermissionsRequested -> Unit
            is ShareContentUtils.SaveMediaFileResult.Success -> {
                showToast(
                    ResourcesCompat(this)
                        .getString(
                            R.string.vitruve_live_save_success,
                            "sdcard/Movies - video"
                        )
                )
                // A successful save closes the review with RESULT_OK plus
                // CONTINUE_TO_TRAINING_SCREEN=true, which tells the caller apart from plain up
                // navigation.
                val resultData = Intent().apply {
                    putExtra("CONTINUE_TO_TRAINING_SCREEN", true)
                }

                setResult(Activity.RESULT_OK, resultData)
                finish()
            }

            is ShareContentUtils.SaveMediaFileResult.IOError -> {
                showErrorAndFinish(R.string.vitruve_error)
            }
        }
    }

    private fun successSavingFileAlert(path: String) {
        showSuccess(
            ResourcesCompat(this)
                .getString(
                    R.string.vitruve_live_save_success,
                    path
                )
        )
    }

    private fun sendShareRecordToAnalytics() {
        // Both analytics events are sent with an empty parameter bundle.
        firebaseAnalytics
            .logEvent(
                FirebaseAnalyticsEventsName.RECORD_TRAINING_SHARE_EVENT.title,
                Bundle()
            )
    }

    private fun sendCancelRecordToAnalytics() {
        firebaseAnalytics
            .logEvent(
                FirebaseAnalyticsEventsName.RECORD_TRAINING_CANCEL_EVENT.title,
                Bundle()
            )
    }

    companion object {
        const val TAG = "VLiveVideoReview"
        const val REQ_STORAGE_PERMISSIONS = 10
    }
}
