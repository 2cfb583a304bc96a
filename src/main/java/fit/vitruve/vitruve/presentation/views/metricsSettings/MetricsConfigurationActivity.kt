/*
 * Backs a screen where the user sorts training metrics into three drag-and-drop lists: the main
 * metric, the secondary metrics and the remaining available ones. On each resume it loads the
 * stored configuration for the current user into the view model. The view model's LiveData
 * observers then rebuild each RecyclerView with a fresh VitruveDragAndDropAdapter, which gets this
 * activity as its listener. updateMetricData copies the adapters' lists into mainMetric and
 * secondaryMetrics and refreshes the drop hints. The save item writes those two fields to app
 * preferences, logs analytics and finishes with RESULT_OK, while the up button logs a cancel event
 * and leaves without saving.
 */
package fit.vitruve.vitruve.presentation.views.metricsSettings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.databinding.ActivitySettingMetricsBinding
import fit.vitruve.vitruve.presentation.models.MetricsConfiguration
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.VitruveDragAndDropAdapter
import fit.vitruve.vitruve.presentation.utils.VitruveDragAndDropListener
import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.showToast
import fit.vitruve.vitruve.R

class MetricsConfigurationActivity : VitruveActivity(), VitruveDragAndDropListener {

    /**
     * Built through the injection helper and scoped to this activity, so the same instance and its
     * lists are reused across configuration changes.
     */
    private val metricsViewModel: MetricsConfigurationViewModel by viewModels {
        ViewModelFactory {
            getInjected<MetricsConfigurationViewModel>()
        }
    }

    /**
     * Lazy so inflation waits until onCreate first reads binding.root, when layoutInflater is
     * usable.
     */
    private val binding by lazy { ActivitySettingMetricsBinding.inflate(layoutInflater) }

    private var menuItemSave: MenuItem? = null

    /**
     * These start as the same defaults the view model begins with. The list observers and
     * updateMetricData replace them, and saveChanges stores whatever they hold at that moment.
     */
    private var mainMetric = listOf(TrainingMetric.MAIN_VELOCITY_METRIC)
    private var secondaryMetrics = listOf(
        TrainingMetric.POWER, TrainingMetric.PEAK_VELOCITY, TrainingMetric.ROM
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not only on create, so the stored configuration is read again each
        // time the screen returns.
        setUpUI()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The save action is the edit_exercise_detail_menu item from this shared menu, handled
        // below.
        menuInflater.inflate(R.menu.create_exercise_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Leaving through up stores nothing; only the cancel event is logged.
                sendSecondaryVariablesCancelActionToAnalytics()
                onBackPressed()
            }

            R.id.edit_exercise_detail_menu -> {
                // At least one main metric is required; with an empty main list the user gets a
                // toast and stays on the screen.
                if (mainMetric.isEmpty()) {
                    showToast(ResourcesCompat(this).getString(R.string.vitruve_metrics_exercise_must_select_metric))
                } else {
                    saveChanges()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * emptyTextView is a view id, looked up here, and visibility is a View visibility constant.
     */
    override fun setEmptyList(visibility: Int, emptyTextView: Int) {
        findViewById<TextView>(emptyTextView).visibility = visibility
    }

    /**
     * Reads each adapter's current list and casts it, which assumes init has already installed a
     * VitruveDragAndDropAdapter on both lists. It then refreshes the drop hints for the new sizes.
     */
    override fun updateMetricData() {
        binding.recyclerViewMainMetricExercise.adapter.let {
            mainMetric = (it as VitruveDragAndDropAdapter).list
        }

        binding.recyclerViewSecondaryMetricExercise.adapter.let {
            secondaryMetrics = (it as VitruveDragAndDropAdapter).list
        }

        setUpDragAndDrop()
    }

    private fun setUpUI() {
        populateRecyclerViews()
        observeMainMetric()
        observeSecondaryMetrics()
        observeAvailableMetrics()

        setUpDragAndDrop()
    }

    /**
     * A drop hint is shown only while its list is empty, so an empty list still offers a visible
     * place to drop a metric.
     */
    private fun setUpDragAndDrop() {
        binding.recyclerViewSecondaryMetricExercise.adapter?.let {
            val isListHasData = it.itemCount > 0
            binding.dropTextViewSecondaryMetricExercise.visibility =
                if (isListHasData) View.GONE else View.VISIBLE
        }

        binding.recyclerViewMainMetricExercise.adapter?.let {
            val isListHasData = it.itemCount > 0
            binding.dropTextViewMainMetricExercise.visibility =
                if (isListHasData) View.GONE else View.VISIBLE
        }
    }

    private fun populateRecyclerViews() {
        // With no stored configuration, both lists become empty, and the view model then keeps its
        // defaults because it ignores an empty main list.
        val metricsConfiguration =
            AppPreferencesFactory.create(this).getMetricsConfiguration(sessionData.user.id)

        val mainMetricUpdate: List<TrainingMetric> = metricsConfiguration?.mainMetric ?: emptyList()
        val secondaryMetricsUpdate: List<TrainingMetric> =
            metricsConfiguration?.secondaryMetrics ?: emptyList()

        metricsViewModel.updateMetrics(mainMetricUpdate, secondaryMetricsUpdate)
    }

    /**
     * Called on every LiveData emission, so each emission replaces the adapter instead of updating
     * it. The optional hint view gets the adapter's drag listener as well, so a drop on the hint
     * of an empty list reaches the same adapter. The available list has no hint.
     */
    private fun init(
        recyclerView: RecyclerView,
        list: List<TrainingMetric>,
        emptyTextView: TextView? = null
    ) {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

        val adapter = VitruveDragAndDropAdapter(list, this)
        recyclerView.adapter = adapter

        emptyTextView?.setOnDragListener(adapter.dragInstance)
        recyclerView.setOnDragListener(adapter.dragInstance)
    }

    private fun observeMainMetric() {
        // The field mirrors each emission, so saving without any drag stores exactly the lists
        // that are shown.
        metricsViewModel.mainMetrics.observe(this) { metric ->
            mainMetric = metric
            this.init(
                binding.recyclerViewMainMetricExercise,
                metric,
                binding.dropTextViewMainMetricExercise
            )
        }
    }

    private fun observeSecondaryMetrics() {
        metricsViewModel.secondaryMetrics.observe(this) { metrics ->
            secondaryMetrics = metrics
            this.init(
                binding.recyclerViewSecondaryMetricExercise,
                metrics,
                binding.dropTextViewSecondaryMetricExercise
            )
        }
    }

    private fun observeAvailableMetrics() {
        metricsViewModel.availableMetrics.observe(this) { metrics ->
            this.init(binding.recyclerViewAvailableMetricsExercise, metrics)
        }
    }

    private fun sendPreferencesScreenMainVarUpdatedToAnalytics(metric: List<TrainingMetric>) {
        val bundle = Bundle()

        // Only the first entry is sent; an empty list is logged as an empty string.
        if (metric.isEmpty()) {
            bundle.putString("metric", "")
        } else {
            bundle.putString("metric", metric.first().shortAnalyticsString)
        }

        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.PREFERENCE_SCREEN_MAIN_VAR_UPDATED.title,
            bundle
        )
    }

    private fun sendPreferencesScreenSecVarUpdatedToAnalytics(metrics: List<TrainingMetric>) {
        val bundle = Bundle()

        if (metrics.isEmpty()) {
            bundle.putString("variables", "")
        } else {
            // joinToString uses ", " as its separator and every whitespace character is then
            // stripped, so values a and b become "a,b". Spaces inside the values are removed too.
            bundle.putString(
                "variables", metrics.joinToString {
                    it.shortAnalyticsString
                }.filterNot { char -> char.isWhitespace() })
        }

        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.PREFERENCE_SCREEN_SEC_VAR_UPDATED.title, bundle
        )
    }

    private fun sendSecondaryVariablesCancelActionToAnalytics() {
        val bundle = Bundle()

        firebaseAnalytics.logEvent(
            FirebaseAnalyticsEventsName.SECONDARY_VARIABLE_CANCEL_ACTION.title, bundle
        )
    }

    /**
     * Stores the two fields as they are at this moment, keyed by the session user's id, then logs
     * both lists and returns RESULT_OK with an empty Intent.
     */
    private fun saveChanges() {
        val metricConfiguration = MetricsConfiguration(
            mainMetric = mainMetric,
            secondaryMetrics = secondaryMetrics
        )

        AppPreferencesFactory.create(this)
            .setMetricsConfiguration(sessionData.user.id, metricConfiguration)

        // FIREBASE ANALYTICS :: START
        sendPreferencesScreenMainVarUpdatedToAnalytics(metric = mainMetric)
        sendPreferencesScreenSecVarUpdatedToAnalytics(metrics = secondaryMetrics)
        // FIREBASE ANALYTICS :: END

        setResult(Activity.RESULT_OK, Intent())
        finish()
    }
}
