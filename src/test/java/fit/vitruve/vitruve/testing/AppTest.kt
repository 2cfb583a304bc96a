package fit.vitruve.vitruve.testing

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.facebook.internal.FacebookInitProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.StandInMailbox

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.domain.bluetooth.DefaultBluetoothEncoderManager
import fit.vitruve.vitruve.presentation.utils.AppDependenciesManager
import fit.vitruve.vitruve.presentation.utils.PermissionsUtils
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.DIContainer
import fit.vitruve.vitruve.presentation.views.encoderSelector.EncoderSelectorDialogFragment
import fit.vitruve.vitruve.presentation.views.initialLoadingScreen.InitialLoadingScreenActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity

import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

import stubs.backend.BackendServer
import stubs.encoder.VelocityEncoderDevice

import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL
import java.util.UUID

/**
 * The shared harness of the jobs' tests: a fresh backend stand-in that the app points at, nobody
 * signed in, an empty dependency container; and the means to make a user and start the app.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var backend: BackendServer

    @Before
    fun startStandIns() {
        ShadowLog.stream = System.out
        // The Android host creates the manifest's providers before the app runs; Robolectric leaves
        // that to the test. The Facebook SDK initialises itself in its provider.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "fit.vitruve.vitruve.FacebookInitProvider")
        // A device has an ANDROID_ID, which the app sends with its requests; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        backend = BackendServer()
        System.setProperty(AppDependenciesManager.SERVER_SETTING, backend.start())
        FirebaseAuth.getInstance().signOut()
        DIContainer.dependencies.clear()
        // FileProvider keeps each authority's folders for the whole process, but each test has its
        // own data folder: they are forgotten so that each test finds its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopStandIns() {
        backend.stop()
    }

    /** Runs the main looper, letting network and Firebase callbacks arrive, until [condition] holds. */
    fun waitUntil(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            // The app's clock moves on with the real one, so delayed work and frames run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** The result of a task of the stand-ins, once it has completed on the main looper. */
    fun <T> completed(task: Task<T>): T {
        waitUntil("a task to complete") { task.isComplete }
        return task.result
    }

    fun newEmail(name: String = "athlete") = "$name.${UUID.randomUUID().toString().take(8)}@example.com"

    /** An account of the Firebase stand-in whose email is verified, signed in. */
    fun verifiedAccount(email: String = newEmail(), password: String = PASSWORD): String {
        val auth = FirebaseAuth.getInstance()
        completed(auth.createUserWithEmailAndPassword(email, password))
        completed(auth.currentUser!!.sendEmailVerification())
        StandInMailbox.openVerificationLink(email)
        return email
    }

    /** A verified account that the backend knows, signed in, as completing the registration leaves it. */
    fun registeredUser(email: String = newEmail(), password: String = PASSWORD, name: String = "Alex"): String {
        verifiedAccount(email, password)
        val token = completed(FirebaseAuth.getInstance().currentUser!!.getIdToken(true)).token
        val connection = URL("${backend.origin}/api/register").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use {
            it.write(
                """{"name":"$name","surname":"Stone","gender":"MALE","height":180,
                "birthDate":{"_seconds":631152000,"_nanoseconds":0},"email":"$email",
                "sports":["POWERLIFTING"],"weights":[{"timestamp":{"_seconds":1700000000,"_nanoseconds":0},"value":80}],
                "role":"ATHLETE","measuresUnit":"METRIC","profileType":"ATHLETE","type":"password"}""".toByteArray()
            )
        }
        check(connection.responseCode == 200) { "register answered ${connection.responseCode}" }
        return email
    }

    /** Starts the app from its launcher activity. */
    fun startApp(): ActivityController<InitialLoadingScreenActivity> =
        Robolectric.buildActivity(InitialLoadingScreenActivity::class.java).setup()

    /** Waits for the next activity that the app starts, and returns its intent. */
    fun nextStartedActivity(what: String = "an activity to start"): Intent {
        var intent: Intent? = null
        waitUntil(what) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null
        }
        return intent!!
    }

    /** Builds and shows the activity that [intent] starts. */
    fun <T : Activity> launch(activityClass: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(activityClass, intent).setup()

    /** Launches the next activity of [activityClass] that the app starts, passing over others. */
    fun <T : Activity> next(activityClass: Class<T>): ActivityController<T> {
        var intent = nextStartedActivity(activityClass.simpleName)
        while (intent.component?.className != activityClass.name) intent = nextStartedActivity(activityClass.simpleName)
        return launch(activityClass, intent)
    }

    /** Asks the backend stand-in as the signed-in user, sending [json] if given; returns the answer. */
    fun request(method: String, path: String, json: String? = null): String {
        val token = completed(FirebaseAuth.getInstance().currentUser!!.getIdToken(false)).token
        val connection = URL("${backend.origin}/api/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (json != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
        }
        check(connection.responseCode == 200) { "$method $path answered ${connection.responseCode}" }
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    /** Bluetooth and location on and allowed, and [encoder] switched on beside the phone. */
    fun switchOnBesideThePhone(encoder: VelocityEncoderDevice) {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(*PermissionsUtils(application).requiredBluetoothEncoderPermissions())
        application.getSystemService(BluetoothManager::class.java).adapter.enable()
        shadowOf(application.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        encoder.switchOn()
    }

    /** Switches [encoder] off; the app's encoder manager is kept for the process, the next test starts another application. */
    fun switchOff(encoder: VelocityEncoderDevice) {
        encoder.switchOff()
        (DefaultBluetoothEncoderManager.getInstance() as DefaultBluetoothEncoderManager?)?.central?.close()
        DefaultBluetoothEncoderManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Connects [encoder] from the New training tab's selector. */
    fun connectFromTheNewTrainingTab(mainMenu: MainMenuBottomNavigationActivity, encoder: VelocityEncoderDevice) {
        shadowOf(mainMenu).clickMenuItem(R.id.more_info_new_equation)
        var selector: EncoderSelectorDialogFragment? = null
        waitUntil("the encoder selector") {
            selector = mainMenu.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main_menu_bottom_navigation)!!
                .childFragmentManager.findFragmentByTag("EncoderSelectorDialogFragment") as EncoderSelectorDialogFragment?
            selector?.view != null
        }
        val list = selector!!.requireView().findViewById<RecyclerView>(R.id.encoders_recycler_view_encoder_selector)
        waitUntil("the encoder to be listed") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil("the encoder to connect") { !selector!!.isAdded && encoder.isUnlocked }
    }

    companion object {
        const val PASSWORD = "secret-password-1"
    }
}
