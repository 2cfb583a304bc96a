/*
 * Video playback control strip with play/pause, one-frame step buttons and a seek bar, all driving
 * a MediaPlayerInterface. setUpWithVideoView must be called first: it stores the player and the
 * frame duration, builds the seek-bar polling runnable and attaches every listener. While playback
 * runs, a main-looper handler reposts that runnable once per frame duration so the seek bar
 * follows the player position. cleanUp drops the player and cancels pending polling. After that
 * the listeners stay attached but return early. Frame-step clicks log analytics events.
 */
package fit.vitruve.vitruve.presentation.components

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.LayoutMediaControlsBinding
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.MediaPlayerInterface
import kotlin.properties.Delegates

class MediaControlsView(context: Context, attributeSet: AttributeSet) :
    FrameLayout(context, attributeSet) {

    private var mediaPlayerRef: MediaPlayerInterface? = null
    /**
     * Delegates.notNull makes any read before setUpWithVideoView assigns it throw instead of
     * yielding a default.
     */
    private var singleFrameTimeInMilliseconds: Long by Delegates.notNull()
    /**
     * Created only in setUpWithVideoView, which is why cleanUp checks isInitialized before
     * cancelling it.
     */
    private lateinit var updateSeekbar: Runnable
    private val binding: LayoutMediaControlsBinding
    /**
     * Bound to the main looper so every seek-bar update posted through it runs on the UI thread.
     */
    private val seekbarUpdateHandler: Handler = Handler(Looper.getMainLooper())
    private var firebaseAnalytics: FirebaseAnalytics

    init {
        // region declaration
        val inflater = LayoutInflater.from(context)

        // endRegion

        val styledAttributes =
            context.obtainStyledAttributes(attributeSet, R.styleable.MediaControlsView)

        // recycle styledAttribute array.
        styledAttributes.recycle()

        // attachToParent is true, so the inflated controls are added directly as children of this
        // FrameLayout.
        binding = LayoutMediaControlsBinding.inflate(inflater, this, true)

        firebaseAnalytics = Firebase.analytics
    }

    fun getSeekBar() = binding.videoSeekBarVideoControls

    fun getPlayPauseButton() = binding.playPauseImageViewVideoControls

    fun getPreviousFrameButton() = binding.previousFrameButtonVideoControls

    fun getNextFrameButton() = binding.nextFrameButtonVideoControls

    fun getMovementTextViewVbtCam() = binding.movementTextViewVbtCam

    fun cleanUp() {
        // With the reference cleared, every click and seek-bar callback returns early, and a
        // polling run stops rescheduling itself.
        mediaPlayerRef = null
        if (::updateSeekbar.isInitialized) {
            seekbarUpdateHandler.removeCallbacks(updateSeekbar)
        }
    }

    /**
     * @param singleFrameTimeInMilliseconds: the elapsed time of a single frame in milliseconds
     */
    fun setUpWithVideoView(
        mediaPlayer: MediaPlayerInterface,
        singleFrameTimeInMilliseconds: Long
    ) {
        this.singleFrameTimeInMilliseconds = singleFrameTimeInMilliseconds

        this.mediaPlayerRef = mediaPlayer

        // Each run copies the player position in ms, truncated to Int, into the seek bar and
        // reposts itself after one frame duration. With 40 ms frames that is 25 updates per
        // second. Once mediaPlayerRef is null it neither updates nor reposts, which ends the loop.
        updateSeekbar = object : Runnable {
            override fun run() {
                mediaPlayerRef?.let { videoView ->
                    binding.videoSeekBarVideoControls.progress =
                        videoView.getCurrentPosition().toInt()
                    seekbarUpdateHandler.postDelayed(this, singleFrameTimeInMilliseconds)
                }
            }
        }

        // region click handling for previous frame
        setUpPreviousFrameClick()

        // endregion

        // region click listener for Play/Pause Button

        setUpPlayPauseButton()
        // endregion

        // region click listener for Next Frame Button
        setUpNextFrameClick()

        // endregion

        // region on SeekBar progress changed listener
        setUpOnSeekBarChange()

        // endregion
    }

    private fun setUpPreviousFrameClick() {
        binding.previousFrameButtonVideoControls.setOnClickListener {
            val videoView = mediaPlayerRef ?: return@setOnClickListener

            // Steps back by exactly one frame duration: at 1000 ms with 40 ms frames it seeks to
            // 960.
            val newPosition = videoView.getCurrentPosition() - singleFrameTimeInMilliseconds
            videoView.seekTo(newPosition)
            // Sets the seek bar immediately rather than waiting for a polling tick, since polling
            // only runs during playback.
            binding.videoSeekBarVideoControls.progress = newPosition.toInt()

            previousFrameClickRecordToAnalytics()
        }
    }

    private fun setUpPlayPauseButton() {
        binding.playPauseImageViewVideoControls.setOnClickListener {
            val videoView = mediaPlayerRef ?: return@setOnClickListener

            // The icon always shows what the next tap will do: play arrow while paused, pause
            // while playing.
            if (videoView.isPlaying) {
                videoView.pause()

                // region stop continuous seek bar updates.
                seekbarUpdateHandler.removeCallbacks(updateSeekbar)

                // endRegion

                binding.playPauseImageViewVideoControls.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_baseline_play_arrow_48
                    )
                )
            } else {
                videoView.play()

                // region start continuous seek bar updates.
                seekbarUpdateHandler.postDelayed(updateSeekbar, 0)

                // endregion

                binding.playPauseImageViewVideoControls.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_baseline_pause_48
                    )
                )
            }
        }
    }

    private fun setUpNextFrameClick() {
        binding.nextFrameButtonVideoControls.setOnClickListener {
            val videoView = mediaPlayerRef ?: return@setOnClickListener

            // Steps forward by one frame duration: at 1000 ms with 40 ms frames it seeks to 1040.
            val newPosition = videoView.getCurrentPosition() + singleFrameTimeInMilliseconds
            videoView.seekTo(newPosition)
            binding.videoSeekBarVideoControls.progress = newPosition.toInt()

            nextFrameClickRecordToAnalytics()
        }
    }

    private fun setUpOnSeekBarChange() {
        binding.videoSeekBarVideoControls.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress set from code by the polling runnable and the frame buttons is ignored.
                // Without this check each of those updates would seek the player again.
                if (!fromUser) return

                // Dragging during playback pauses the player and the polling so the runnable
                // cannot overwrite the dragged position; the icon is reset to play to match.
                if (mediaPlayerRef?.isPlaying == true) {
                    mediaPlayerRef?.pause()
                    seekbarUpdateHandler.removeCallbacks(updateSeekbar)
                    binding.playPauseImageViewVideoControls.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_baseline_play_arrow_48
                        )
                    )
                }
                // The seek bar progress is used directly as the millisecond position to seek to.
                mediaPlayerRef?.seekTo(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    /**
     * Logs the previous-frame event with an empty parameter bundle; the next-frame method below
     * does the same with its own event name.
     */
    private fun previousFrameClickRecordToAnalytics() {
        val bundle = Bundle()

        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.VBT_CAM_LAST_FRAME_EVENT.title,
            bundle
        )
    }

    private fun nextFrameClickRecordToAnalytics() {
        val bundle = Bundle()

        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.VBT_CAM_NEXT_FRAME_EVENT.title,
            bundle
        )
    }
}
