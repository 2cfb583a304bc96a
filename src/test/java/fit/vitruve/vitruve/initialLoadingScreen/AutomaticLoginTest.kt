package fit.vitruve.vitruve.initialLoadingScreen

import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.views.login.LoginActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.testing.AppTest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The start reads Remote Config, then logs the current Firebase user in automatically, or
 * sends nobody to the login screen.
 */
class AutomaticLoginTest : AppTest() {

    @Test
    fun withNobodySignedInTheStartOpensTheLogin() {
        startApp()

        assertEquals(LoginActivity::class.java.name, nextStartedActivity().component?.className)
    }

    @Test
    fun aRegisteredUserReachesTheMainMenuWithTheirData() {
        // Verifies, signs in and registers an account under the name Robin, so the start finds a
        // known user.
        val email = registeredUser(name = "Robin")

        startApp()

        assertEquals(MainMenuBottomNavigationActivity::class.java.name, nextStartedActivity().component?.className)
        // The session is read from the dependency container, which AppTest empties before each
        // test, so these values come from this start.
        val session = getInjected(SessionData::class)
        assertEquals(email, session.currentEmail)
        assertEquals("Robin", session.user.name)
    }

    @Test
    fun theLoadingScreenLeavesTheBackStackOnceItHandsOver() {
        val failed = startApp().get()
        assertEquals(LoginActivity::class.java.name, nextStartedActivity().component?.className)
        // isFinishing is true once the loading screen has called finish after starting the login,
        // so Back cannot return to it.
        assertTrue(failed.isFinishing)

        // The second start in the same test runs with this user signed in, so it takes the
        // main-menu branch.
        registeredUser()
        val loggedIn = startApp().get()
        assertEquals(MainMenuBottomNavigationActivity::class.java.name, nextStartedActivity().component?.className)
        assertTrue(loggedIn.isFinishing)
    }

    @Test
    fun aUserTheBackendDoesNotKnowGoesThroughMigrationAndBackToLogin() {
        verifiedAccount()

        startApp()

        assertEquals(LoginActivity::class.java.name, nextStartedActivity().component?.className)
        // The filter keeps only the two calls of interest in the order they were made, so the
        // lookup must come before the migration.
        assertEquals(
            listOf("GET users/me", "POST migration/migrate"),
            backend.requests.filter { it == "GET users/me" || it == "POST migration/migrate" }
        )
    }
}
