/*
 * Lets the user choose which of an exercise's formulas becomes its favourite equation and hands
 * the updated exercise back to the caller. The exercise comes from the launching intent, and its
 * formulas fill a list below a header. Tapping any row other than the favourite shows a select
 * button. Pressing it logs an analytics event, shows a progress view and asks the view model to
 * update. The observed result hides the progress view and then either finishes with RESULT_OK and
 * the exercise under UPDATED_EXERCISE, or shows the error. Back navigation is refused while the
 * progress view is showing.
 */
package fit.vitruve.vitruve.presentation.views.changeFavouriteEquation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityChangeFavouriteEquationBinding
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.presentation.models.ExerciseLineChartMode
import fit.vitruve.vitruve.presentation.models.RecyclerViewCallback
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.ResultWithError
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.reloadingData
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.extensions.showSnackbar

import java.io.Serializable

class ChangeFavouriteEquationActivity: VitruveActivity() {

    private val binding by lazy { ActivityChangeFavouriteEquationBinding.inflate(layoutInflater) }

    /**
     * Parsed lazily, so the extra is read only on first use, once the activity already holds its
     * launching intent.
     */
    private val intentData by lazy { ChangeFavouriteEquationActivityIntent.Data(intent) }

    private val exercise: Exercise by lazy { intentData.exercise }

    private val changeFavouriteEquationViewModel by viewModels<ChangeFavouriteEquationViewModel>(
        factoryProducer = { ViewModelFactory { getInjected<ChangeFavouriteEquationViewModel>() } }
    )

    private lateinit var headerAdapter: HeaderAdapter

    private lateinit var changeFavouriteEquationAdapter: ChangeFavouriteEquationAdapter

    /**
     * Captured once, right after the list is filled, so taps are compared with the favourite at
     * open time and not with the live selection.
     */
    private var favouriteEquationPosition: Int? = null

    companion object {
        /**
         * Result-extra key the caller reads the updated exercise from.
         */
        const val UPDATED_EXERCISE = "updatedExercise"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        window.statusBarColor = ResourcesCompat(this).getColor(R.color.white)
        setUpUI()
    }

    override fun onBackPressed() {
        // While an update is in flight, leaving is refused with a snackbar so the activity cannot
        // finish before the result arrives.
        if(binding.progressVitruveProgressViewChangeFavouriteEquation.isShowing)
            showSnackbar(binding.root, R.string.vitruve_loading_please_wait)
        else
            super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.plus_button_equation_one_rep_max_menu -> {
                // Flips the adapter's chart mode through opposite() inside reloadingData; the mode
                // starts as PERCENTAGE, so the first press switches away from it and a second
                // press returns to it.
                changeFavouriteEquationAdapter.reloadingData {
                    changeFavouriteEquationAdapter.exerciseLineChartMode = changeFavouriteEquationAdapter
                        .exerciseLineChartMode.opposite()
                }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun setUpUI() {
        setUpEquationsRecyclerView()
        setUpSelectEquationButtonClick()
        // Registering the observer during creation ensures results posted by the view model reach
        // this activity.
        observeChangeFavouriteEquation()
    }

    private fun setUpEquationsRecyclerView() {
        changeFavouriteEquationAdapter = getInjected<ChangeFavouriteEquationAdapter>()
            .apply {
                setInfo(
                    object : RecyclerViewCallback {
                        // The select button is only offered when a different equation than the current favourite is picked
                        override fun onItemClick(position: Int) {
                            // For example, with the favourite at position 2, tapping 2 hides the
                            // button and tapping 0 shows it; with no favourite, every tap shows
                            // it.
                            if (favouriteEquationPosition == null || favouriteEquationPosition!! != position) {
                                binding.selectButtonChangeFavouriteEquation.visibility = View.VISIBLE
                            } else {
                                binding.selectButtonChangeFavouriteEquation.visibility = View.GONE
                            }
                        }
                        override fun onItemCreateClick(position: Int) {
                            TODO("Not yet implemented")
                        }
                    },
                    ExerciseLineChartMode.PERCENTAGE,
                    sessionData.user.preferredSystemOfMeasurement
                )
            }
        // The order of formulas fixes the positions later used to index back into
        // exercise.formulas.
        changeFavouriteEquationAdapter.submitList(this.exercise.formulas)

        headerAdapter = HeaderAdapter(R.string.vitruve_my_equations)

        // Puts the header row above the equation rows in a single RecyclerView.
        val concatAdapter = ConcatAdapter(headerAdapter, changeFavouriteEquationAdapter)

        binding.equationsRecyclerViewChangeFavouriteEquation.apply {
            layoutManager = LinearLayoutManager(this@ChangeFavouriteEquationActivity)
            adapter = concatAdapter
        }

        favouriteEquationPosition = changeFavouriteEquationAdapter.selectedItem()
    }

    private fun setUpSelectEquationButtonClick() {
        binding.selectButtonChangeFavouriteEquation.setOnClickListener {
            sendEquationChangedRecordToAnalytics()
            binding.progressVitruveProgressViewChangeFavouriteEquation.show()
            exercise.run {
                // Sends the exercise id, the formula at the adapter's current selection and the
                // full list; selectedItem() must be a valid index into formulas.
                changeFavouriteEquationViewModel.updateFavouriteFormula(
                    id,
                    formulas[changeFavouriteEquationAdapter.selectedItem()],
                    formulas
                )
            }
        }
    }

    private fun observeChangeFavouriteEquation() {
        changeFavouriteEquationViewModel.changeExerciseResult.observe(this) { result ->
            result ?: return@observe
            when (result) {
                is ResultWithError.Success -> {
                    binding.progressVitruveProgressViewChangeFavouriteEquation.hide()
                    // The cast selects the Serializable putExtra overload for the returned
                    // exercise.
                    val intent = Intent().apply { putExtra(UPDATED_EXERCISE, result.successValue as Serializable?) }
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                is ResultWithError.Error -> {
                    binding.progressVitruveProgressViewChangeFavouriteEquation.hide()
                    showError(result.errorValue, null, null)
                }
            }
        }
    }

    private fun sendEquationChangedRecordToAnalytics() {
        // The event is logged with an empty Bundle, so it carries no parameters.
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.EQUATION_CHANGED_EVENT.title, Bundle())
    }
}
