/*
 * Hosts the create-exercise flow. It inflates its layout, installs the toolbar as the action bar
 * and binds that bar to the navigation controller of create_exercise_nav, so titles and the up
 * arrow follow the current destination.
 */
package fit.vitruve.vitruve.presentation.views.createExercise

import android.os.Bundle

import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityCreateExerciseMainBinding
import fit.vitruve.vitruve.presentation.utils.VitruveActivity

class CreateExerciseActivity : VitruveActivity() {

    private val binding by lazy { ActivityCreateExerciseMainBinding.inflate(layoutInflater) }

    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        setSupportActionBar(binding.createExerciseToolbar)
        // This must run after setContentView, because the lookup searches the inflated view
        // hierarchy for that nav host.
        navController = findNavController(R.id.create_exercise_nav)
        val appBarConfiguration = AppBarConfiguration.Builder().build()
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration)
    }

    /**
     * This always returns true. When neither the navigation graph nor the base class handles up,
     * onBackPressed handles it.
     */
    override fun onSupportNavigateUp() = if (!navController.navigateUp()
        && !super.onSupportNavigateUp()
    ) {
        onBackPressed()
        true
    } else true
}
