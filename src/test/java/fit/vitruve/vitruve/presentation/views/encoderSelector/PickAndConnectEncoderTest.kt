package fit.vitruve.vitruve.presentation.views.encoderSelector

import android.content.DialogInterface
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.domain.bluetooth.DefaultBluetoothEncoderManager
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.toHexString
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.testing.AppTest

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import stubs.encoder.VelocityEncoderDevice

/**
 * The new-training tab finds the encoder, connects to it, unlocks it, registers it with the
 * backend by its id, keeps it in the preferences, and later reconnects to it by itself.
 */
class PickAndConnectEncoderTest : AppTest() {

    private val encoder = VelocityEncoderDevice()
    /**
     * The hex form of the device id is the uuid under which the backend and the preferences know
     * the encoder.
     */
    private val uuid = encoder.id.toHexString()

    @Before
    fun bluetoothIsOnAndAllowed() = switchOnBesideThePhone(encoder)

    @After
    fun switchTheEncoderOff() = switchOff(encoder)

    @Test
    fun theTabRegistersThePickedEncoderAndLaterReconnectsToIt() {
        registeredUser()
        startApp()
        val mainMenu = next(MainMenuBottomNavigationActivity::class.java).get()
        // The session user's id keys both the encoder data and the last connected address in the
        // preferences.
        val userId = getInjected(SessionData::class).user.id
        val preferences = AppPreferencesFactory.create(mainMenu)

        connectFromTheNewTrainingTab(mainMenu, encoder)

        // With no device on the backend yet, connecting creates one.
        assertTrue("POST devices" in backend.requests)
        assertNotNull(preferences.getEncoderData(userId, uuid))

        // Connecting automatically, from the selector that shows the connected encoder.
        shadowOf(mainMenu).clickMenuItem(R.id.more_info_new_equation)
        // The selector lives in the child fragment manager of the navigation host, not in the
        // activity's own manager, so it is found through the host fragment and its tag.
        val selector = mainMenu.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main_menu_bottom_navigation)!!
            .childFragmentManager.findFragmentByTag("EncoderSelectorDialogFragment") as EncoderSelectorDialogFragment
        val list = selector.requireView().findViewById<RecyclerView>(R.id.encoders_recycler_view_encoder_selector)
        // The list fills only after a scan, so the test waits for its first row.
        waitUntil("the encoder to be listed") { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(encoder.name, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name_encoder).text)
        selector.requireView().findViewById<SwitchCompat>(R.id.automatic_connection_switch_encoder_selector).performClick()
        // Turning the switch on stores the encoder's MAC address as this user's last connected
        // encoder.
        assertEquals(encoder.address, preferences.lastConnectedEncoderMACAddressForUser(userId))
        selector.requireView().findViewById<View>(R.id.close_image_view_encoder_selector_dialog).performClick()
        // Closing is asynchronous; isAdded turns false only once the fragment has been removed.
        waitUntil("the selector to close") { !selector.isAdded }

        val manager = DefaultBluetoothEncoderManager.getInstance()!!
        // Switching off must drop the connection, and isUnlocked false shows the unlocked state
        // did not outlive it.
        encoder.switchOff()
        waitUntil("the encoder to be gone") { !manager.hasConnectedEncoders() }
        assertFalse(encoder.isUnlocked)
        encoder.switchOn()
        // No click follows switchOn, so reaching connected and unlocked proves the stored address
        // drove the reconnection.
        waitUntil("the tab to reconnect to the encoder") { manager.hasConnectedEncoders() && encoder.isUnlocked }
    }

    @Test
    fun anEncoderTheServerAlreadyKnowsIsFetchedInsteadOfCreated() {
        registeredUser()
        // Creating the device beforehand makes the backend know this uuid, so the app must take
        // the lookup branch.
        request("POST", "devices", """{"uuid":"$uuid","type":"BLUETOOTH"}""")
        startApp()
        val mainMenu = next(MainMenuBottomNavigationActivity::class.java).get()

        // With location services off, the selector's alert takes the user to the location settings.
        val location = shadowOf(mainMenu.getSystemService(LocationManager::class.java))
        // Location is turned off only after the main menu is up, so the alert comes from opening
        // the selector.
        location.setLocationEnabled(false)
        shadowOf(mainMenu).clickMenuItem(R.id.more_info_new_equation)
        var alert: AlertDialog? = null
        waitUntil("the location alert") {
            // getShownDialogs keeps dialogs already dismissed, so only the last one still showing
            // is taken.
            alert = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }
            alert != null
        }
        alert!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button must start an intent whose action is the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedActivity("the location settings").action)
        // Location is switched back on, or the selector could not scan for the encoder below.
        location.setLocationEnabled(true)

        connectFromTheNewTrainingTab(mainMenu, encoder)

        // The fetch by uuid shows the app looked the device up, and the preferences still get its
        // data.
        assertTrue("GET devices/uuid/$uuid" in backend.requests)
        assertNotNull(AppPreferencesFactory.create(mainMenu).getEncoderData(getInjected(SessionData::class).user.id, uuid))
    }
}
