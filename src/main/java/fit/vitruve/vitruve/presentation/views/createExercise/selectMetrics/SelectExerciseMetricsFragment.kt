/*
 * Shows three drag-and-drop lists of training metrics for an exercise: main, secondary and
 * available. It returns the chosen main and secondary metrics to the previous screen. The
 * navigation arguments seed the view model. Each of its three observed lists rebuilds a
 * RecyclerView with a new adapter, wired to drag listeners on both the list and its empty-state
 * label. When an adapter calls back through the listener interface, the fragment copies the
 * adapter lists into its fields, toggles the empty labels and enables save only while the main
 * list has items. Saving logs both selections to analytics and writes them as back-stack data.
 */
package fit.vitruve.vitruve.presentation.views.createExercise.selectMetrics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.databinding.FragmentSelectExerciseMetricsBinding
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.VitruveDragAndDropAdapter
import fit.vitruve.vitruve.presentation.utils.VitruveDragAndDropListener
import fit.vitruve.vitruve.presentation.utils.VitruveFragment
import fit.vitruve.vitruve.presentation.utils.extensions.setBackStackData
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels

/**
 * Lets the user drag metrics between the main, secondary and available lists of an exercise.
 */
class SelectExerciseMetricsFragment : VitruveFragment(), VitruveDragAndDropListener {

    private lateinit var binding: FragmentSelectExerciseMetricsBinding
    private val selectExerciseMetricsViewModel by injectedViewModels<SelectExerciseMetricsViewModel>()
    private val fragmentArgs by navArgs<SelectExerciseMetricsFragmentArgs>()

    /**
     * Replaced by the navigation arguments in populateRecyclerViews, then by the adapter lists in
     * updateMetricData.
     */
    private var mainMetric: List<TrainingMetric> = listOf(TrainingMetric.MAIN_VELOCITY_METRIC)
    private var secondaryMetrics: List<TrainingMetric> =
        listOf(TrainingMetric.POWER, TrainingMetric.PEAK_VELOCITY, TrainingMetric.ROM)

    /**
     * Assigned in onCreateOptionsMenu. isReadyToSave reads it, so isReadyToSave must not run
     * before the menu exists or the lateinit access throws.
     */
    private lateinit var menuItemSave: MenuItem

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSelectExerciseMetricsBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without this flag onCreateOptionsMenu is not called, menuItemSave stays unassigned and
        // the save item never appears.
        setHasOptionsMenu(true)
        setUpUI()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.create_exercise_menu, menu)
        // Treats whichever item sits at index 0 of create_exercise_menu as the save item that
        // isReadyToSave enables and disables.
        menuItemSave = menu.getItem(0)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation logs the cancel event and goes back without writing back-stack data,
            // so no selection is returned.
            android.R.id.home -> {
                sendSecondaryVariablesCancelActionToAnalytics()
                requireActivity().onBackPressed()
                return true
            }
            // Sends the current fields, which hold the lists from the last updateMetricData call.
            // This branch writes the back-stack data but does not navigate back itself.
            R.id.edit_exercise_detail_menu -> {
                sendPreferencesScreenMainVarUpdatedToAnalytics(mainMetric)
                sendPreferencesScreenSecVarUpdatedToAnalytics(secondaryMetrics)
                setBackStackData( "SELECTED_MAIN_METRIC_EXERCISE_KEY", mainMetric,
                                    "SELECTED_SECONDARY_METRIC_EXERCISE_KEY", secondaryMetrics)
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * populateRecyclerViews must run first so the view model has lists before the observers
     * attach. setUpDragAndDrop runs last and skips any RecyclerView whose adapter is not set yet,
     * leaving that label as the layout defines it.
     */
    private fun setUpUI() {
        populateRecyclerViews()
        observeMainMetric()
        observeSecondaryMetrics()
        observeAvailableMetrics()
        setUpDragAndDrop()
    }

    /**
     * Shows each empty-state label only while its list has no items; for example, a main list
     * holding one metric hides its label. The available list's label is not handled here.
     */
    private fun setUpDragAndDrop() {
        binding.recyclerViewSecondaryMetricExercise.adapter?.let {
            binding.dropTextViewSecondaryMetricExercise.visibility = if (it.itemCount > 0) View.GONE else View.VISIBLE
        }
        binding.recyclerViewMainMetricExercise.adapter?.let {
            binding.dropTextViewMainMetricExercise.visibility = if (it.itemCount > 0) View.GONE else View.VISIBLE
        }
    }

    private fun populateRecyclerViews() {
        val mainList = fragmentArgs.selectedMainMetric.toList()
        val secondaryList = fragmentArgs.selectedSecondaryMetrics.toList()
        mainMetric = mainList
        secondaryMetrics = secondaryList
        // The view model gets the same lists that the fields now hold.
        selectExerciseMetricsViewModel.updateMetrics(mainList,secondaryList)
    }

    /**
     * Each emission replaces the layout manager and the adapter, so any earlier adapter and its
     * drag state are discarded.
     */
    private fun init(
        verticalRecyclerView: RecyclerView,
        metricList: List<TrainingMetric>,
        emptyTextView: TextView
    ) {
        verticalRecyclerView.layoutManager =
            LinearLayoutManager(
                verticalRecyclerView.context,
                LinearLayoutManager.VERTICAL, false
            )
        val adapter = VitruveDragAndDropAdapter(metricList, this)
        verticalRecyclerView.adapter = adapter
        // The label gets the same drag listener as the list, so a drop onto the empty-state text
        // is handled by this list's adapter.
        emptyTextView.setOnDragListener(adapter.dragInstance)
        verticalRecyclerView.setOnDragListener(adapter.dragInstance)
    }

    /**
     * A missing adapter counts as zero items, so save stays disabled until the main list holds at
     * least one metric.
     */
    private fun isReadyToSave() {
        menuItemSave.isEnabled = (binding.recyclerViewMainMetricExercise.adapter?.itemCount ?: 0) > 0
    }


    /**
     * Looks the label up by id in the activity's view hierarchy, not through the binding.
     * visibility is a View constant such as View.GONE.
     */
    override fun setEmptyList(visibility: Int, emptyTextView: Int) {
        requireActivity().findViewById<TextView>(emptyTextView).visibility = visibility
    }

    /*
    Update Data Variable
    */
    override fun updateMetricData() {
        // The casts fail if init has not yet set an adapter. After them the fields refer to the
        // adapters' own lists.
        mainMetric = (binding.recyclerViewMainMetricExercise.adapter as VitruveDragAndDropAdapter).list
        secondaryMetrics = (binding.recyclerViewSecondaryMetricExercise.adapter as VitruveDragAndDropAdapter).list
        setUpDragAndDrop()
        isReadyToSave()
    }

    private fun observeMainMetric() {
        selectExerciseMetricsViewModel.mainMetrics.observe(viewLifecycleOwner, {
            init(
                binding.recyclerViewMainMetricExercise,
                it,
                binding.dropTextViewMainMetricExercise
            )
        })
    }

    private fun observeSecondaryMetrics() {
        selectExerciseMetricsViewModel.secondaryMetrics.observe(viewLifecycleOwner, {
            init(
                binding.recyclerViewSecondaryMetricExercise,
                it,
                binding.dropTextViewSecondaryMetricExercise
            )
        })
    }

    private fun observeAvailableMetrics() {
        selectExerciseMetricsViewModel.availableMetrics.observe(viewLifecycleOwner, {
            init(
                binding.recyclerViewAvailableMetricsExercise,
                it,
                binding.dropTextViewAvailableMetricExercise
            )
        })
    }

    private fun sendPreferencesScreenMainVarUpdatedToAnalytics(metrics: List<TrainingMetric>) {
        val firebaseData = Bundle()
        // An empty main list is logged as an empty string. Otherwise only the first metric is
        // logged.
        if (metrics.isEmpty()) {
            firebaseData.putString("metric", "")
        } else {
            firebaseData.putString("metric", metrics.first().shortAnalyticsString)
        }
        (activity as VitruveActivity).firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.PREFERENCE_SCREEN_MAIN_VAR_UPDATED.title, firebaseData)
    }

    private fun sendPreferencesScreenSecVarUpdatedToAnalytics(metrics: List<TrainingMetric>) {
        val firebaseData = Bundle()
        if (metrics.isEmpty()) {
            firebaseData.putString("variables", "")
        } else {
            val values =
                metrics.joinToString(transform = { metric -> metric.shortAnalyticsString })
            // joinToString uses ", " as the default separator, so short strings "p" and "r" become
            // "p, r" and then "p,r" once every whitespace character is removed.
            firebaseData.putString("variables", values.filterNot { it.isWhitespace() })
        }
        (activity as VitruveActivity).firebaseAnalytics.logEvent(
                FirebaseAnalyticsEventsName.PREFERENCE_SCREEN_SEC_VAR_UPDATED.title,
                firebaseData
        )
    }

    private fun sendSecondaryVariablesCancelActionToAnalytics() {
        // The cancel event carries no parameters, only an empty Bundle.
        val firebaseData = Bundle()
        (activity as VitruveActivity).firebaseAnalytics.logEvent(
                FirebaseAnalyticsEventsName.SECONDARY_VARIABLE_CANCEL_ACTION.title,
                firebaseData
        )
    }
}
