/*
 * Hosts the main menu, where a bottom navigation bar is wired to a Navigation host with five
 * top-level tabs. onCreate inflates the layout and links the action bar and the bottom bar to the
 * nav controller. It then may start the Bluetooth encoder manager, schedules the first-run
 * tutorial and applies default colours. Last, it replaces the bar's selection listener so that
 * each tab recolours the bars, and the bar stays on training history while that screen is loading.
 * Fragments can call the public methods to hide, show, disable or enable the bar, and back presses
 * are ignored.
 */
package fit.vitruve.vitruve.presentation.views.mainMenu

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.AppBarConfiguration
import com.google.android.material.bottomnavigation.BottomNavigationView
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityMainMenuBottomNavigationBinding
import fit.vitruve.vitruve.domain.bluetooth.BluetoothUtils
import fit.vitruve.vitruve.domain.bluetooth.DefaultBluetoothEncoderManager
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.PermissionsUtils
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.views.carouselTutorial.tutorials.InitialCarouselTutorialActivity
import fit.vitruve.vitruve.presentation.views.mainMenu.trainingHistory.TrainingHistoryFragment

class MainMenuBottomNavigationActivity : VitruveActivity() {
    /**
     * Inflated lazily, on its first use in setContentView, so the views exist before any other
     * binding access in onCreate.
     */
    private val binding: ActivityMainMenuBottomNavigationBinding by lazy { ActivityMainMenuBottomNavigationBinding.inflate(layoutInflater) }

    /**
     * Parsed lazily from the launching intent; only its toFragment is read, at the end of
     * onCreate.
     */
    val intentData by lazy { MainMenuActivityIntent.Data(intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        val navView: BottomNavigationView = binding.bottomNavigationViewMainMenu

        // This avoids the fragment from being reset if clicked.
        navView.setOnItemReselectedListener { }

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val navController = findNavController(R.id.nav_host_fragment_activity_main_menu_bottom_navigation)
        // Destinations in this set are treated as top level, so the action bar shows no up arrow
        // on any of the five tabs.
        val topLevelDestinationIds = setOf(
            R.id.navigation_equation_rm,
            R.id.navigation_training_history,
            R.id.navigation_new_training,
            R.id.navigation_exercises,
            R.id.navigation_user_profile)
        val topDestinationNavController = AppBarConfiguration.Builder(topLevelDestinationIds)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false } // Disable nav_return button
            .build()
        NavigationUI.setupActionBarWithNavController(this, navController, topDestinationNavController)

        // This installs NavigationUI's own item listener, which the listener set below replaces;
        // that is why the replacement must call onNavDestinationSelected itself.
        NavigationUI.setupWithNavController(navView, navController)

        // The encoder manager is started only when Bluetooth is on and the encoder permissions are
        // granted; otherwise it is left uninitialised here.
        if (BluetoothUtils.isBluetoothEnabled() && PermissionsUtils(this).notMissingBluetoothEncoderRequiredPermissions()) {
            DefaultBluetoothEncoderManager.initializeInstance(applicationContext)
        }
        showInitialTutorialIfNecessary()
        setDefaultStyles()

        navView.setOnItemSelectedListener {
            // This reads the tab shown now, not the tapped item, so the loading check only limits
            // leaving training history.
            if (navView.selectedItemId == R.id.navigation_training_history) {
                // The first fragment is taken as the nav host, and its first child as the visible
                // screen; if either guess fails, the safe cast yields null and the switch goes
                // ahead.
                val fragment = (supportFragmentManager.fragments.firstOrNull()
                    ?.childFragmentManager?.fragments?.firstOrNull() as? TrainingHistoryFragment)

                if (fragment?.isLoading() == true) {
                    return@setOnItemSelectedListener false // Do not change the selection
                }
            }

            // Each tab sets its own colours for the action bar, status bar and bottom bar; an id
            // not listed keeps the current colours.
            when (it.itemId) {
                R.id.navigation_equation_rm -> {
                    setActionBarBackgroundColor(R.color.navigation_and_bar_background_medium)
                    setStatusBarColor(R.color.navigation_and_bar_background_medium)
                    setBottomNavigationBackgroundColor(R.color.navigation_and_bar_background_medium)
                }
                R.id.navigation_training_history -> {
                    setActionBarBackgroundColor(R.color.navigation_and_bar_background_light)
                    setStatusBarColor(R.color.navigation_and_bar_background_light)
                    setBottomNavigationBackgroundColor(R.color.navigation_and_bar_background_medium)
                }
                R.id.navigation_new_training -> {
                    setActionBarBackgroundColor(R.color.navigation_and_bar_background_light)
                    setStatusBarColor(R.color.navigation_and_bar_background_light)
                    setBottomNavigationBackgroundColor(R.color.navigation_and_bar_background_dark)
                }
                R.id.navigation_exercises -> {
                    setActionBarBackgroundColor(R.color.navigation_and_bar_background_light)
                    setStatusBarColor(R.color.navigation_and_bar_background_light)
                    setBottomNavigationBackgroundColor(R.color.navigation_and_bar_background_light)
                }
                R.id.navigation_user_profile -> {
                    setActionBarBackgroundColor(R.color.navigation_and_bar_background_medium)
                    setStatusBarColor(R.color.navigation_and_bar_background_medium)
                    setBottomNavigationBackgroundColor(R.color.navigation_and_bar_background_medium)
                }
            }

            // Its Boolean result is returned from the listener, so the tab is only highlighted
            // when navigation succeeded.
            NavigationUI.onNavDestinationSelected(it, navController)
        }

        // Setting selectedItemId fires the listener above, so the requested tab gets its colours
        // and navigation just like a tap.
        intentData.toFragment?.let {
            navView.selectedItemId = it
        }
    }

    /**
     * Omitting the super call means back never pops or finishes this activity.
     */
    override fun onBackPressed() {
        // Back navigation is disabled on the main menu
    }

    fun hideBottomNavigationView() {
        binding.bottomNavigationViewMainMenu.visibility = View.GONE
    }

    fun showBottomNavigationView() {
        binding.bottomNavigationViewMainMenu.visibility = View.VISIBLE
    }

    /**
     * The size guard is needed because do-while runs at least once; with 5 items the loop touches
     * indexes 0 to 4.
     */
    fun disableBottomNavigationView() {
        val menu = binding.bottomNavigationViewMainMenu.menu
        val menuSize = menu.size()

        if (menuSize > 0) {
            var i = 0

            do {
                val menuItem = menu.getItem(i++)
                menuItem.isEnabled = false
            } while (i < menuSize)
        }
    }

    fun enableBottomNavigationView() {
        val menu = binding.bottomNavigationViewMainMenu.menu
        val menuSize = menu.size()

        if (menuSize > 0) {
            var i = 0

            do {
                val menuItem = menu.getItem(i++)
                menuItem.isEnabled = true
            } while (i < menuSize)
        }
    }

    /**
     * The flag is stored per user id, and it is written inside the delayed block, so it is only
     * set once the tutorial has been started, 300 ms later.
     */
    private fun showInitialTutorialIfNecessary() {
        if (!AppPreferencesFactory.create(this).didShowInitialTutorialForUser(sessionData.user.id)) {
            Utils.runAfterDelay(300L) {
                startActivity(Intent(this, InitialCarouselTutorialActivity::class.java))
                AppPreferencesFactory.create(this).setDidShowInitialTutorialForUser(sessionData.user.id)
            }
        }
    }

    /**
     * Applies the main menu's default status bar color,
     * bottom navigation background and action bar elevation.
     */
    private fun setDefaultStyles() {
        setStatusBarColor(R.color.white)
        setBottomNavigationBackgroundColor(R.color.gray_2)

        supportActionBar?.elevation = 3f
    }

    /**
     * The parameter is a colour resource id that ResourcesCompat resolves, not a ready colour
     * value; the same holds for the two setters below.
     */
    private fun setStatusBarColor(colorInt: Int) {
        window.statusBarColor = ResourcesCompat(this).getColor(colorInt)
    }

    private fun setBottomNavigationBackgroundColor(colorInt: Int) {
        binding.bottomNavigationViewMainMenu.setBackgroundColor(ResourcesCompat(this)
            .getColor(colorInt))
    }

    /**
     * Does nothing when the activity has no support action bar.
     */
    private fun setActionBarBackgroundColor(colorInt: Int) {
        supportActionBar?.let {
            val finalColor = ResourcesCompat(this).getColor(colorInt)
            it.setBackgroundDrawable(ColorDrawable(finalColor))
        }
    }

    companion object {
        private const val TAG = "MainMenu"
    }
}
