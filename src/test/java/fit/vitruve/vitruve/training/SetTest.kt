package fit.vitruve.vitruve.training

import android.bluetooth.BluetoothManager
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonParser

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.domain.bluetooth.DefaultBluetoothEncoderManager
import fit.vitruve.vitruve.presentation.utils.PermissionsUtils
import fit.vitruve.vitruve.presentation.views.encoderSelector.EncoderSelectorDialogFragment
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.trainingScreen.TrainingScreenActivity
import fit.vitruve.vitruve.presentation.views.trainingSummary.TrainingSummaryActivity
import fit.vitruve.vitruve.presentation.views.weightPicker.WeightPickerInsideTrainingSummaryActivity

import java.time.Duration

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import stubs.encoder.VelocityEncoderDevice

/** T4 and T7: sets of repetitions from the encoder stand-in, then the training saved on the backend. */
class SetTest : TrainingJourney() {

    private val encoder = VelocityEncoderDevice()

    @Before
    fun bluetoothIsOnAndTheEncoderToo() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(*PermissionsUtils(application).requiredBluetoothEncoderPermissions())
        application.getSystemService(BluetoothManager::class.java).adapter.enable()
        shadowOf(application.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        encoder.switchOn()
    }

    @After
    fun switchTheEncoderOff() {
        encoder.switchOff()
        (DefaultBluetoothEncoderManager.getInstance() as DefaultBluetoothEncoderManager?)?.central?.close()
        DefaultBluetoothEncoderManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Connects the encoder from the New training tab's selector. */
    private fun connectTheEncoder(mainMenu: MainMenuBottomNavigationActivity) {
        shadowOf(mainMenu).clickMenuItem(R.id.more_info_new_equation)
        val selector = mainMenu.supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_activity_main_menu_bottom_navigation)!!.childFragmentManager
            .findFragmentByTag("EncoderSelectorDialogFragment") as EncoderSelectorDialogFragment
        val list = selector.requireView().findViewById<RecyclerView>(R.id.encoders_recycler_view_encoder_selector)
        waitUntil("the encoder to be listed") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil("the encoder to connect") { !selector.isAdded && encoder.isUnlocked }
    }

    /** Starts a set from the summary, lets the athlete lift [repetitions] times, and ends it. */
    private fun liftASet(summary: TrainingSummaryActivity, repetitions: Int, meanVelocity: Double) {
        encoder.lift(repetitions, meanVelocity, velocityLossPerRepetition = 0.05)
        summary.findViewById<View>(R.id.start_button_training_summary).performClick()
        val screen = next(TrainingScreenActivity::class.java).get()
        val count = screen.findViewById<TextView>(R.id.repetition_number_text_view_training_screen)
        waitUntil("$repetitions repetitions") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            count.text.toString() == "$repetitions"
        }
        screen.findViewById<View>(R.id.finish_button_training_screen).performClick()
        shadowOf(summary).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun theRepetitionsOfASetReachTheScreenAndTheSummary() {
        val summary = openTrainingSummary(weight = "80", onTheTab = ::connectTheEncoder)

        liftASet(summary, repetitions = 5, meanVelocity = 0.8)

        assertEquals(5, summary.findViewById<RecyclerView>(R.id.repetitions_recycler_view_training_summary).adapter!!.itemCount)
    }

    @Test
    fun setsAtTwoLoadsAreSavedAndFoundOnTheBackend() {
        val summary = openTrainingSummary(weight = "80", onTheTab = ::connectTheEncoder)
        liftASet(summary, repetitions = 4, meanVelocity = 0.8)
        summary.findViewById<View>(R.id.layout_current_load_training_summary_item).performClick()
        val picker = next(WeightPickerInsideTrainingSummaryActivity::class.java).get()
        picker.type("100")
        picker.findViewById<View>(R.id.ok_button_weight_picker).performClick()
        shadowOf(summary).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        liftASet(summary, repetitions = 3, meanVelocity = 0.6)

        summary.findViewById<View>(R.id.end_button_training_summary).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the training to be saved") { "POST trainingRecords" in backend.requests }

        val id = JsonParser.parseString(request("GET", "trainingRecords")).asJsonArray.single().asJsonObject["_id"].asString
        val sets = JsonParser.parseString(request("GET", "trainingRecords/$id")).asJsonObject["series"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(80, 100), sets.map { it["weight"].asInt })
        assertEquals(listOf(4, 3), sets.map { it["repetitions"].asJsonArray.size() })
        waitUntil("the encoder's records") {
            listOf("PUT devices/.+/addRepetitions", "POST devices/.+/records").all { call -> backend.requests.any { it.matches(Regex(call)) } }
        }
    }
}
