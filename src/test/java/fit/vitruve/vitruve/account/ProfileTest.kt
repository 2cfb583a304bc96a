/*
 * Checks the profile side of the app after signing in: the initial tutorial, the screens'
 * tutorials, the profile tab, editing, account deletion and logout. openProfile starts the app
 * signed in, takes the main menu's launch, passes over the tutorial intent without opening it, and
 * selects the profile tab. It stores the activity in menu for menu-item clicks and clipboard
 * reads. shown idles the main looper and then returns the only child fragment of a type, which is
 * how the bottom dialogs opened from the profile are reached. Backend requests and stored pictures
 * are checked after each flow.
 */
package fit.vitruve.vitruve.account

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.AthleteIDCoder
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials.FatigueCarouselTutorialActivity
import fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials.InitialCarouselTutorialActivity
import fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials.OneRepMaximumCarouselTutorialActivity
import fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials.RangeOfMotionCarouselTutorialActivity
import fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials.VBTEquationCarouselTutorialActivity
import fit.vitruve.vitruve.presentation.views.deleteAccount.DeleteAccountBottomDialog
import fit.vitruve.vitruve.presentation.views.editUserProfile.EditUserBottomDialog
import fit.vitruve.vitruve.presentation.views.login.LoginActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.MainMenuBottomNavigationActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.userProfile.UserProfileFragment

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.io.File
import java.time.Duration

/**
 * From the app's start with a registered user: the initial tutorial, the profile tab, editing
 * the profile with a picture, deleting the account and logging out.
 */
class ProfileTest : AccountTest() {

    /**
     * Set only by openProfile. Any test that touches menu must call openProfile first, or the
     * lateinit read throws.
     */
    private lateinit var menu: MainMenuBottomNavigationActivity

    /** Starts the app signed in, passes the initial tutorial and opens the profile tab. */
    private fun openProfile(email: String = registeredUser(name = "Alex")): UserProfileFragment {
        startApp()
        menu = launch(MainMenuBottomNavigationActivity::class.java, next(MainMenuBottomNavigationActivity::class.java)).get()
        // Running a second of queued main-looper work lets the main menu start the initial
        // tutorial that next expects below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // next consumes the tutorial's intent without launching it, so the profile tests never
        // pass through the tutorial.
        next(InitialCarouselTutorialActivity::class.java)
        menu.findViewById<BottomNavigationView>(R.id.bottom_navigation_view_main_menu).selectedItemId = R.id.navigation_user_profile
        shadowOf(Looper.getMainLooper()).idle()
        // The tab fragments live as children of the activity's first fragment. single() fails
        // unless exactly one is shown there.
        return menu.supportFragmentManager.fragments.first().childFragmentManager.fragments.single() as UserProfileFragment
    }

    /**
     * Idling first lets a pending show transaction commit, so the new dialog fragment is found.
     */
    private inline fun <reified T : Fragment> Fragment.shown(): T {
        shadowOf(Looper.getMainLooper()).idle()
        return childFragmentManager.fragments.filterIsInstance<T>().single()
    }

    @Test
    fun theInitialTutorialPagesThroughToItsEnd() {
        registeredUser()
        startApp()
        launch(MainMenuBottomNavigationActivity::class.java, next(MainMenuBottomNavigationActivity::class.java))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val tutorial = launch(InitialCarouselTutorialActivity::class.java, next(InitialCarouselTutorialActivity::class.java)).get()
        val pager = tutorial.findViewById<ViewPager2>(R.id.fragments_view_pager_carousel_tutorial)

        repeat(3) { shadowOf(tutorial).clickMenuItem(R.id.next_button_tutorial_menu) }
        // Three next clicks from page 0 land on page 3, the last of the 4 pages.
        assertEquals(listOf(4, 3), listOf(pager.adapter!!.itemCount, pager.currentItem))
        shadowOf(tutorial).clickMenuItem(R.id.finish_button_tutorial_menu)

        // Finishing from the last page reports RESULT_OK to whoever started the tutorial.
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).resultCode)
    }

    @Test
    fun theInitialTutorialKeepsItsPageWhenRecreated() {
        registeredUser()
        startApp()
        launch(MainMenuBottomNavigationActivity::class.java, next(MainMenuBottomNavigationActivity::class.java))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val controller = launch(InitialCarouselTutorialActivity::class.java, next(InitialCarouselTutorialActivity::class.java))
        // One next click moves the pager to position 1, the page that must survive recreation.
        shadowOf(controller.get()).clickMenuItem(R.id.next_button_tutorial_menu)

        // As a rotation does: the fragment manager builds the shown pages again from their saved state.
        val tutorial = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()

        // FragmentStateAdapter tags a page "f" plus its item id, which defaults to the position.
        // So "f1" is the page at position 1, whose title must be the second initial title.
        val page = tutorial.supportFragmentManager.findFragmentByTag("f1")!!.requireView()
        assertEquals(string(R.string.vitruve_tutorial_initial_2_title), page.findViewById<TextView>(R.id.title_text_view_tutorial_item).text.toString())
    }

    @Test
    fun theScreensTutorialsOpenWithTheirPages() {
        registeredUser()
        startApp()
        next(MainMenuBottomNavigationActivity::class.java)

        // Training settings and the equation info screen open these with a plain intent.
        val tutorials = listOf(
            FatigueCarouselTutorialActivity::class.java, OneRepMaximumCarouselTutorialActivity::class.java,
            RangeOfMotionCarouselTutorialActivity::class.java, VBTEquationCarouselTutorialActivity::class.java
        )
        // Each tutorial is launched on its own and reports its adapter's page count, in list
        // order.
        val pages = tutorials.map { launch(it, Intent(RuntimeEnvironment.getApplication(), it)).get().findViewById<ViewPager2>(R.id.fragments_view_pager_carousel_tutorial).adapter!!.itemCount }

        // Counts in list order: fatigue 1, one-rep maximum 3, range of motion 3, VBT equation 6.
        assertEquals(listOf(1, 3, 3, 6), pages)
    }

    @Test
    fun theProfileShowsTheUserAndCopiesTheAthleteId() {
        val email = newEmail()
        val profile = openProfile(registeredUser(email, name = "Alex"))
        val view = profile.requireView()

        // registeredUser was given only "Alex", yet the full name shown must be "Alex Stone".
        assertEquals("Alex Stone", view.findViewById<TextView>(R.id.name_text_view_user_profile).text.toString())
        assertEquals(email, view.findViewById<TextView>(R.id.email_text_field_user_profile).text.toString())
        // The athlete-id item opens a dialog, and its positive button copies the id.
        shadowOf(menu).clickMenuItem(R.id.user_id_user_profile)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The expected text comes from the same injected coder and session user that the app
        // reads.
        val id = getInjected(AthleteIDCoder::class).encode(getInjected(SessionData::class).user.id)
        val clipboard = menu.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(id, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun editingTheProfileUploadsThePictureAndSavesTheUser() {
        val profile = openProfile()
        shadowOf(menu).clickMenuItem(R.id.edit_settings_user_profile)
        val edit = profile.shown<EditUserBottomDialog>().requireView()
        // A 4-byte file in the cache stands for the chosen picture and is read back for comparison
        // below.
        val picture = File(menu.cacheDir, "me.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }

        edit.findViewById<TextView>(R.id.name_text_field_edit_user).text = ""
        // An empty name hides the save action. It must come back once a name is typed.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.save_text_view_edit_user).visibility)
        edit.findViewById<TextView>(R.id.name_text_field_edit_user).text = "Robin"
        edit.findViewById<TextView>(R.id.body_weight_text_field_edit_user).text = "82"
        edit.findViewById<View>(R.id.change_profile_picture_fab_edit_user).performClick()
        // The picker intent is answered with RESULT_OK and the file's Uri, as a gallery would
        // answer.
        shadowOf(menu).receiveResult(nextStartedActivity("the picker"), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // The remove-picture button appears only after the picture has been read, so saving waits
        // for it.
        waitUntil("the picture to be read") { edit.findViewById<View>(R.id.remove_profile_picture_fab_edit_user).visibility == View.VISIBLE }
        edit.findViewById<View>(R.id.save_text_view_edit_user).performClick()
        dialogSaying(string(R.string.vitruve_update_data_success)).dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        val user = getInjected(SessionData::class).user
        // compareTo gives 0 for 82 and 82.00 alike, whereas BigDecimal equals would fail on a
        // different scale.
        assertEquals(listOf("Robin", 0), listOf(user.name, user.getCurrentWeight().value.compareTo(82.toBigDecimal())))
        // The stored path must be set. 1024 is the largest size read, above the 4 bytes written.
        val stored = completed(FirebaseStorage.getInstance().reference.child(user.profilePicturePath!!).getBytes(1024))
        assertArrayEquals(picture.readBytes(), stored)
    }

    @Test
    fun deletingTheAccountRemovesItAndReturnsToTheLogin() {
        val profile = openProfile()
        shadowOf(menu).clickMenuItem(R.id.edit_settings_user_profile)
        val edit = profile.shown<EditUserBottomDialog>()

        edit.requireView().findViewById<View>(R.id.delete_account_button_edit_user).performClick()
        // The delete confirmation is a child of the edit dialog, so it is looked up there.
        edit.shown<DeleteAccountBottomDialog>().requireView().findViewById<View>(R.id.delete_account_button_delete_user).performClick()

        next(LoginActivity::class.java)
        // Deletion must end with this exact last request to the backend.
        assertEquals("DELETE users/me", backend.requests.last())
    }

    @Test
    fun loggingOutSignsOutAndReturnsToTheLogin() {
        val profile = openProfile()

        profile.requireView().findViewById<View>(R.id.log_out_button_user_profile).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        next(LoginActivity::class.java)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
