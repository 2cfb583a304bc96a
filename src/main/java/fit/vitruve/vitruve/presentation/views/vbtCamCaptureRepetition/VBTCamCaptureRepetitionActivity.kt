/*
 * Walks the user from camera permission to recording to two marks on the playback. The permission
 * launcher starts the capture launcher, and a recorded video goes to setUpPlayer. That function
 * prepares a paused ExoPlayer and hands the custom control view an adapter over it. The Next
 * button stores the start mark on the first press and computes the result on the second; the Back
 * button clears the start mark. The start mark and whether the video was loaded are kept in the
 * saved state, so a recreated activity resumes at the same step without recording again.
 */
package fit.vitruve.vitruve.presentation.views.vbtCamCaptureRepetition

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityVbtcamCaptureRepetitionBinding
import fit.vitruve.vitruve.presentation.utils.MediaPlayerInterface
import fit.vitruve.vitruve.presentation.utils.VideoUtils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showToast
import fit.vitruve.vitruve.presentation.utils.extensions.vitruveUri
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Records one repetition with the camera, then plays it back so the user marks the frame where the
 * repetition starts and the one where it ends. The average velocity is the range of motion over the
 * time between the two marks; a valid one is returned with the range of motion in meters and the
 * video's path, under "averageVelocity", "rangeOfMotionInMeters" and "filePath".
 */
class VBTCamCaptureRepetitionActivity : VitruveActivity() {

    private val binding by lazy { ActivityVbtcamCaptureRepetitionBinding.inflate(layoutInflater) }
    private val intentData by lazy { VBTCamCaptureRepetitionActivityIntent.Data(intent) }
    private val vbtCamCaptureRepetitionViewModel by injectedViewModels<VBTCamCaptureRepetitionViewModel>()
    /**
     * Fixed name in the cache, so each capture overwrites the previous one; this path is also what
     * the result returns.
     */
    private val videoFile by lazy { File(cacheDir, "vbt_cam_repetition.mp4") }
    /**
     * Non-null once a recording has been loaded; its presence is saved as "videoRecorded".
     */
    private var player: ExoPlayer? = null

    /**
     * The position marked as the repetition's start; null while the start is being looked for.
     */
    private var startPositionInMilliseconds: Long? = null

    /**
     * Both launchers are registered while the activity is being constructed, as the Activity
     * Result API requires before the activity starts.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // The camera app writes the recording through this URI into videoFile.
                captureVideoLauncher.launch(videoFile.vitruveUri(this))
            } else {
                showToast(R.string.vitruve_vbt_cam_no_permissions)
                finish()
            }
        }

    private val captureVideoLauncher =
        registerForActivityResult(ActivityResultContracts.CaptureVideo()) { recorded ->
            // Leaving the camera without a video leaves this screen as well.
            if (recorded && videoFile.exists()) {
                setUpPlayer()
            } else {
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.backButtonVbtCam.setOnClickListener { onBackClick() }
        binding.nextButtonVbtCam.setOnClickListener { onNextClick() }
        // Restored before updateStep so the labels match the step that was on screen before
        // recreation.
        if (savedInstanceState?.containsKey("startPositionInMilliseconds") == true) {
            startPositionInMilliseconds = savedInstanceState.getLong("startPositionInMilliseconds")
        }
        updateStep()

        // Only a first start asks for the permission. After recreation the existing recording is
        // loaded again, and only if it had been loaded before.
        if (savedInstanceState == null) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        } else if (savedInstanceState.getBoolean("videoRecorded") && videoFile.exists()) {
            setUpPlayer()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("videoRecorded", player != null)
        startPositionInMilliseconds?.let { outState.putLong("startPositionInMilliseconds", it) }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released and cleared last, after the control view that drives it is
        // cleaned up.
        binding.videoControlsView.cleanUp()
        player?.release()
        player = null
    }

    private fun setUpPlayer() {
        // Reuses an existing player when one is already there, so calling this again does not
        // create a second one.
        val player = player ?: ExoPlayer.Builder(this).build().also { player = it }
        binding.videoPlayerViewVbtCam.player = player
        // The built-in controls are hidden; videoControlsView drives playback through the
        // interface below.
        binding.videoPlayerViewVbtCam.useController = false
        player.setMediaItem(MediaItem.fromUri(videoFile.vitruveUri(this)))
        // Prepared but paused, so the user scrubs to frames instead of watching it play.
        player.playWhenReady = false
        player.prepare()

        binding.videoControlsView.setUpWithVideoView(
            object : MediaPlayerInterface {
                override fun play() = player.play()

                override fun pause() = player.pause()

                override val isPlaying: Boolean
                    get() = player.isPlaying

                override fun getCurrentPosition(): Long = player.currentPosition

                override fun seekTo(milliseconds: Long) = player.seekTo(milliseconds)
            },
            VideoUtils.videoFrameTimeInMilliseconds(videoFile.path)
        )
    }

    private fun updateStep() {
        val markingStart = startPositionInMilliseconds == null
        binding.videoControlsView.getMovementTextViewVbtCam().setText(
            if (markingStart) R.string.vitruve_vbt_cam_mark_start else R.string.vitruve_vbt_cam_mark_end
        )
        binding.backButtonTextVbtCam.setText(
            if (markingStart) android.R.string.cancel else R.string.vitruve_vbt_cam_back
        )
        binding.nextButtonTextVbtCam.setText(R.string.vitruve_vbt_cam_next)
    }

    private fun onBackClick() {
        // Back from the end mark returns to the start mark; from the start mark it leaves.
        if (startPositionInMilliseconds == null) {
            finish()
        } else {
            startPositionInMilliseconds = null
            updateStep()
        }
    }

    private fun onNextClick() {
        // Nothing happens before a video is loaded.
        val currentPosition = player?.currentPosition ?: return
        val startPosition = startPositionInMilliseconds
        if (startPosition == null) {
            startPositionInMilliseconds = currentPosition
            updateStep()
            return
        }

        // The range of motion arrives in centimeters.
        val rangeOfMotionInMeters = intentData.rangeOfMotion.divide(BigDecimal(100))
        // An end mark at or before the start gives null, which is rejected below.
        val averageVelocity = if (currentPosition > startPosition) {
            // Multiplying by 1000 turns milliseconds into seconds. For example, 0.45 m with marks
            // 600 ms apart gives 450.00 / 600 = 0.75 m/s, rounded half up to two decimals.
            rangeOfMotionInMeters.multiply(BigDecimal(1000))
                .divide(BigDecimal(currentPosition - startPosition), 2, RoundingMode.HALF_UP)
        } else {
            null
        }

        // The allowed range comes from the view model, and the error message shows its bounds.
        if (averageVelocity == null || !vbtCamCaptureRepetitionViewModel.validateAverageVelocity(averageVelocity)) {
            showError(
                getString(
                    R.string.vitruve_vbt_cam_invalid_velocity,
                    vbtCamCaptureRepetitionViewModel.formattedMinRepVelocity(),
                    vbtCamCaptureRepetitionViewModel.formattedMaxRepVelocity()
                )
            )
            return
        }

        // Both BigDecimal values travel as Serializable extras.
        setResult(RESULT_OK, Intent().apply {
            putExtra("averageVelocity", averageVelocity)
            putExtra("rangeOfMotionInMeters", rangeOfMotionInMeters)
            putExtra("filePath", videoFile.path)
        })
        finish()
    }
}
