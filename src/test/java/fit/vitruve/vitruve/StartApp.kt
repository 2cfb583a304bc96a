package fit.vitruve.vitruve

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

import com.google.android.material.bottomnavigation.BottomNavigationView

import fit.vitruve.vitruve.presentation.views.login.LoginActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.testing.AppTest

import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The README's start command (it is not part of the test run): starts the app from its launcher
 * activity with the Firebase and backend stand-ins, and leaves a PNG of each screen it reaches in
 * app/target/screens/. Nobody is signed in at first, so the start opens the login screen; then an
 * athlete made through the stand-ins is signed in, and the start opens the main menu and its tabs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp : AppTest() {

    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun start() {
        save(startApp().get(), "1-initial-loading")
        save(launch(LoginActivity::class.java, nextStartedActivity()).get(), "2-login")

        registeredUser(email = newEmail("demo"), name = "Demo")
        startApp()
        val mainMenu = launch(MainMenuBottomNavigationActivity::class.java, nextStartedActivity()).get()
        val tabs = mainMenu.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_main_menu)
        listOf(
            R.id.navigation_new_training to "3-new-training",
            R.id.navigation_exercises to "4-exercises",
            R.id.navigation_equation_rm to "5-equation-1rm",
            R.id.navigation_training_history to "6-training-history",
            R.id.navigation_user_profile to "7-user-profile",
        ).forEach { (tab, name) ->
            tabs.selectedItemId = tab
            settle()
            save(mainMenu, name)
        }
    }

    /** Lets the screen load its data and draw, for a second of the app's time. */
    private fun settle() {
        val end = System.currentTimeMillis() + 1000
        waitUntil("the screen to settle") { System.currentTimeMillis() > end }
    }

    private fun save(activity: Activity, name: String) {
        settle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${File(screens, "$name.png").absolutePath}")
    }
}
