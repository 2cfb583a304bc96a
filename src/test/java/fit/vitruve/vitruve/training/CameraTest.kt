/*
 * Drives a camera recording end to end through Robolectric: a set is started from the training
 * summary with the encoder connected, the camera screen is opened from the training screen, a take
 * is recorded and stopped, and the review screen that follows is tested. The @Before method grants
 * camera and audio, registers one back camera with two output sizes and turns on per-activity
 * contexts, which the @After method turns off again. recordASet is shared by all four tests and
 * returns the activities and controllers they go on to use. Results between screens are handed
 * over by hand with receiveResult, and repetitionsInTheSummary finally passes the camera screen's
 * result back to the set and ends it.
 */
package fit.vitruve.vitruve.training

import android.Manifest
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Size
import android.view.TextureView
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.ui.PlayerView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.trainingScreen.TrainingScreenActivity
import fit.vitruve.vitruve.presentation.views.trainingSummary.TrainingSummaryActivity
import fit.vitruve.vitruve.presentation.views.vitruveLiveScreen.VitruveLiveScreenActivity
import fit.vitruve.vitruve.presentation.views.vitruveLiveVideoReview.VitruveLiveVideoReviewActivity

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** A set recorded with the camera, its repetitions from the encoder, then the video reviewed. */
class CameraTest : EncoderJourney() {

    /**
     * The bytes that stand as the recorded video: saving must copy exactly these 15 bytes to
     * Movies, and the shared file's size must equal their count.
     */
    private val take = "a recorded take".toByteArray()

    @Before
    fun theCameraIsThereAndAllowed() {
        // Activities get their own display context, as on a device: the preview reads the display.
        System.setProperty(ACTIVITY_CONTEXTS, "true")
        // Both permissions are granted before any screen opens; recording video with sound through
        // MediaRecorder needs the camera and the microphone.
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The only camera the app will find, facing back.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // Two output sizes, 640x480 (4:3) and 1920x1080 (16:9); the first test expects the preview
        // at 1080:1920, the wider size turned upright.
        shadowOf(back).set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).addOutputSize(Size(1920, 1080)).build()
        )
        // Registered under id "0", so the camera manager lists this one camera.
        shadowOf(application.getSystemService(CameraManager::class.java)).addCamera("0", back)
    }

    @After
    fun activitiesAsBefore() {
        // Cleared so that test classes run later in the same process do not get per-activity
        // contexts.
        System.clearProperty(ACTIVITY_CONTEXTS)
    }

    /**
     * Keeps what the tests need after recording: the set's controller to restart it, the camera
     * screen to pass results to, the review, and the camera screen's controller so it can be
     * destroyed behind the review.
     */
    private class Recording(
        val summary: TrainingSummaryActivity,
        val set: ActivityController<TrainingScreenActivity>,
        val live: VitruveLiveScreenActivity,
        val review: VitruveLiveVideoReviewActivity,
        val liveScreen: ActivityController<VitruveLiveScreenActivity>
    )

    /** Opens the camera from a set, records while the athlete lifts 3 times, and stops: the review opens. */
    private fun recordASet(): Recording {
        /**
         * The encoder is connected through connectTheEncoder, handed in as the step to run on the
         * tab before the summary opens.
         */
        val summary = openTrainingSummary(onTheTab = ::connectTheEncoder)
        /**
         * The encoder is given 3 lifts at 0.7 m/s before start is pressed, so they can arrive
         * while the camera screen records.
         */
        val set = startASet(summary, repetitions = 3, meanVelocity = 0.7)
        set.get().findViewById<View>(R.id.vbt_live_button_training_screen).performClick()
        /**
         * The camera screen now covers the training screen, so it is paused and stopped;
         * repetitionsInTheSummary restarts it.
         */
        set.pause().stop()
        val liveScreen = next(VitruveLiveScreenActivity::class.java)
        val live = liveScreen.get()
        // Robolectric draws no TextureView: the preview's surface is handed over as the window would.
        val preview = live.findViewById<TextureView>(R.id.camera_texture_view_vitruve_live_screen)
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), preview.width, preview.height)
        val record = live.findViewById<View>(R.id.record_button_vitruve_live_screen)
        /**
         * First click: recording starts.
         */
        record.performClick()
        /**
         * Ten seconds of main-looper time pass while recording, so the lifts queued by startASet
         * can reach the camera screen.
         */
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The camera gives Robolectric's recorder no frames, so it writes no file: the test writes
        // the take into the file that the screen gave the recorder.
        (VitruveLiveScreenActivity::class.java.getDeclaredField("recordingFileWithName")
            .apply { isAccessible = true }.get(live) as File).writeBytes(take)
        /**
         * Second click: recording stops and the review screen is started.
         */
        record.performClick()
        return Recording(summary, set, live, next(VitruveLiveVideoReviewActivity::class.java).get(), liveScreen)
    }

    /** Hands the camera's repetitions back to the set, ends it, and counts the summary's rows. */
    private fun Recording.repetitionsInTheSummary(): Int {
        // The training screen comes back to the foreground and gets the camera screen's result
        // code and data, as it would when the camera screen finishes.
        shadowOf(set.restart().resume().get()).receiveResult(live.intent, shadowOf(live).resultCode, shadowOf(live).resultIntent)
        // finishTheSet presses finish, destroys the set and gives its result to the summary.
        finishTheSet(summary, set)
        // One row per repetition, so the 3 lifts made while recording must give 3.
        return summary.findViewById<RecyclerView>(R.id.repetitions_recycler_view_training_summary).adapter!!.itemCount
    }

    @Test
    fun repetitionsLiftedWhileRecordingJoinTheSet() {
        val recording = recordASet()
        // The back camera's preview runs at its size nearest the screen's shape, upright.
        val preview = recording.live.findViewById<View>(R.id.camera_texture_view_vitruve_live_screen)
        // Polls until the ratio is set: 1920x1080 with width and height swapped for a portrait
        // screen gives 1080:1920.
        waitUntil("the preview") { (preview.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio == "1080:1920" }

        // Up leaves the review without saving the take.
        shadowOf(recording.review).clickMenuItem(android.R.id.home)
        // No result data, as the review was left without saving.
        shadowOf(recording.live).receiveResult(recording.review.intent, shadowOf(recording.review).resultCode, null)
        // Closing the camera screen gives the set its result, which repetitionsInTheSummary passes
        // on.
        recording.live.findViewById<View>(R.id.close_button_vitruve_live_screen).performClick()

        assertEquals(3, recording.repetitionsInTheSummary())
    }

    @Test
    fun theReviewedVideoIsSharedAndSavedToMovies() {
        val recording = recordASet()
        val review = recording.review
        val movies = ByteArrayOutputStream()
        // Whatever the app writes to the first video row of the external MediaStore collection
        // ends up in movies.
        shadowOf(review.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/1"), movies)

        shadowOf(review).clickMenuItem(R.id.share_video_vitruve_live_video_review_menu)
        // The share sheet is a chooser; the send intent it wraps travels as EXTRA_INTENT.
        val shared = nextStartedActivity("the share sheet").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        val video = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI is queried for its size, which must be the take's 15 bytes.
        review.contentResolver.query(video, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(take.size.toLong(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        val player = review.findViewById<PlayerView>(R.id.video_player_view_vitruve_live).player!!
        // The player plays the same file that is shared.
        assertEquals(video, player.currentMediaItem!!.localConfiguration!!.uri)
        shadowOf(review).clickMenuItem(R.id.save_button_vitruve_live_video_review_menu)
        // The review's result goes back to the camera screen before the set is ended.
        shadowOf(recording.live).receiveResult(review.intent, shadowOf(review).resultCode, shadowOf(review).resultIntent)

        // The file saved to Movies holds the take byte for byte.
        assertArrayEquals(take, movies.toByteArray())
        // Sharing and saving leave the 3 repetitions with the set.
        assertEquals(3, recording.repetitionsInTheSummary())
    }

    @Test
    fun theTakeInReviewIsKeptWhenTheCameraScreenCloses() {
        val recording = recordASet()
        val review = recording.review
        val movies = ByteArrayOutputStream()
        shadowOf(review.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/1"), movies)

        // The system may close the camera screen behind the review, for example to free memory.
        recording.liveScreen.pause().stop().destroy()
        // Saving runs after the camera screen is destroyed, so the take must not depend on that
        // screen still being alive.
        shadowOf(review).clickMenuItem(R.id.save_button_vitruve_live_video_review_menu)

        assertArrayEquals(take, movies.toByteArray())
    }

    @Test
    fun aTakeLeftWithBackLeavesTheRecorderReadyForTheNext() {
        val recording = recordASet()

        // Back leaves the review without saving, like up in the first test.
        recording.review.onBackPressedDispatcher.onBackPressed()
        shadowOf(recording.live).receiveResult(recording.review.intent, shadowOf(recording.review).resultCode, null)

        // The camera screen's private recorder is read by reflection, as the screen offers no
        // other way to reach it.
        val recorder = VitruveLiveScreenActivity::class.java.getDeclaredField("mediaRecorder")
            .apply { isAccessible = true }.get(recording.live) as MediaRecorder
        // Prepared means the recorder was set up again after the take and can start the next one
        // at once.
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, shadowOf(recorder).state)
    }

    private companion object {
        /**
         * The system property Robolectric reads to give each activity its own context.
         */
        const val ACTIVITY_CONTEXTS = "robolectric.createActivityContexts"
    }
}
