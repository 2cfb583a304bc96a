/*
 * Holds the three metric lists for the configuration screen as LiveData and recomputes them from a
 * main and secondary selection. Every metric starts in exactly one default list. updateMetrics
 * replaces the main and secondary lists and derives the available list as whatever is left of the
 * full set.
 */
package fit.vitruve.vitruve.presentation.views.metricsSettings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

class MetricsConfigurationViewModel(
    localizedUnitConverter: LocalizedUnitConverter,
) : VitruveViewModel(localizedUnitConverter) {

    companion object {
        const val TAG = "SelectExerciseMetricsViewModel"
    }

    /**
     * Full set in display order; the available list keeps this order after occupied metrics are
     * removed.
     */
    private val allAvailableMetrics = listOf(
        TrainingMetric.MAIN_VELOCITY_METRIC, TrainingMetric.POWER, TrainingMetric.PEAK_VELOCITY,
        TrainingMetric.ROM, TrainingMetric.FATIGUE, TrainingMetric.PEAK_POWER, TrainingMetric.PEAK_FORCE
    )

    private val _mainMetric = MutableLiveData(listOf(TrainingMetric.MAIN_VELOCITY_METRIC))
    private val _secondaryMetrics = MutableLiveData(
        listOf(TrainingMetric.POWER, TrainingMetric.PEAK_VELOCITY, TrainingMetric.ROM)
    )
    private val _availableMetrics = MutableLiveData(
        listOf(TrainingMetric.FATIGUE, TrainingMetric.PEAK_POWER, TrainingMetric.PEAK_FORCE)
    )

    val mainMetrics: LiveData<List<TrainingMetric>> get() = _mainMetric
    val secondaryMetrics: LiveData<List<TrainingMetric>> get() = _secondaryMetrics
    val availableMetrics: LiveData<List<TrainingMetric>> get() = _availableMetrics

    fun updateMetrics(
        mainMetricUpdate: List<TrainingMetric>,
        secondaryMetricsUpdate: List<TrainingMetric>,
    ) {
        // Nothing is published when the main list is empty, so the current lists, including the
        // defaults, stay as they are.
        val availableMetricsUpdate = allAvailableMetrics.toMutableList()

        if (mainMetricUpdate.isNotEmpty()) {
            _mainMetric.value = mainMetricUpdate
            _secondaryMetrics.value = secondaryMetricsUpdate

            // Example: main [MAIN_VELOCITY_METRIC] and secondary [POWER, FATIGUE] leave available
            // [PEAK_VELOCITY, ROM, PEAK_POWER, PEAK_FORCE]. Metrics that are not in the full set
            // are skipped by remove, and union drops duplicates.
            val occupiedMetrics =
                mainMetricUpdate.toMutableList()
                    .union(
                        secondaryMetricsUpdate.toMutableList()
                    )

            occupiedMetrics.map {
                availableMetricsUpdate.remove(it)
            }

            _availableMetrics.value = availableMetricsUpdate
        }
    }
}
