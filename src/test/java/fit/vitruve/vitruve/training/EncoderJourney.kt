package fit.vitruve.vitruve.training

import android.os.Looper
import android.view.View
import android.widget.TextView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.trainingScreen.TrainingScreenActivity
import fit.vitruve.vitruve.presentation.views.trainingSummary.TrainingSummaryActivity

import java.time.Duration

import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import stubs.encoder.VelocityEncoderDevice

/** The training journey with Bluetooth on and the encoder stand-in switched on beside the phone. */
abstract class EncoderJourney : TrainingJourney() {

    val encoder = VelocityEncoderDevice()

    @Before
    fun bluetoothIsOnAndTheEncoderToo() = switchOnBesideThePhone(encoder)

    @After
    fun switchTheEncoderOff() = switchOff(encoder)

    fun connectTheEncoder(mainMenu: MainMenuBottomNavigationActivity) = connectFromTheNewTrainingTab(mainMenu, encoder)

    /** Starts a set from the summary: the training screen opens and sends the start command. */
    fun startASet(summary: TrainingSummaryActivity, repetitions: Int, meanVelocity: Double): ActivityController<TrainingScreenActivity> {
        encoder.lift(repetitions, meanVelocity, velocityLossPerRepetition = 0.05)
        summary.findViewById<View>(R.id.start_button_training_summary).performClick()
        return next(TrainingScreenActivity::class.java)
    }

    /** Ends the set: the screen hands its repetitions to the summary and closes (the end command). */
    fun finishTheSet(summary: TrainingSummaryActivity, set: ActivityController<TrainingScreenActivity>) {
        val screen = set.get()
        screen.findViewById<View>(R.id.finish_button_training_screen).performClick()
        set.pause().stop().destroy()
        shadowOf(summary).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** Starts a set from the summary, lets the athlete lift [repetitions] times ([readings] with eccentric ones), and ends it. */
    fun liftASet(summary: TrainingSummaryActivity, repetitions: Int, meanVelocity: Double, readings: Int = repetitions): TrainingScreenActivity {
        val set = startASet(summary, repetitions, meanVelocity)
        val count = set.get().findViewById<TextView>(R.id.repetition_number_text_view_training_screen)
        waitUntil("$readings repetitions") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            count.text.toString() == "$readings"
        }
        finishTheSet(summary, set)
        return set.get()
    }
}
