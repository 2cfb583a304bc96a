/*
 * Keeps an exercise's seven metrics split into three observable groups: a main metric, secondary
 * metrics and the remaining available ones. The view observes the three read-only LiveData
 * properties, and updateMetrics replaces the first two groups and rebuilds the third from the
 * fixed full list.
 */
package fit.vitruve.vitruve.presentation.views.createExercise.selectMetrics

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

class SelectExerciseMetricsViewModel(localizedUnitConverter: LocalizedUnitConverter): VitruveViewModel(localizedUnitConverter) {
    companion object {
        const val TAG = "SelectExerciseMetricsViewModel"
    }

    /**
     * This order sets the order of availableMetrics after each update.
     */
    private val allAvailableMetrics = listOf(
        TrainingMetric.MAIN_VELOCITY_METRIC,
        TrainingMetric.POWER,
        TrainingMetric.PEAK_VELOCITY,
        TrainingMetric.ROM,
        TrainingMetric.FATIGUE,
        TrainingMetric.PEAK_POWER,
        TrainingMetric.PEAK_FORCE
    )

    private var _mainMetric = MutableLiveData(
        listOf(TrainingMetric.MAIN_VELOCITY_METRIC)
    )

    val mainMetrics: LiveData<List<TrainingMetric>> get() = _mainMetric

    private var _secondaryMetrics = MutableLiveData(
        listOf(TrainingMetric.POWER, TrainingMetric.PEAK_VELOCITY, TrainingMetric.ROM)
    )
    val secondaryMetrics: LiveData<List<TrainingMetric>> get() = _secondaryMetrics

    private var _availableMetrics = MutableLiveData(
        listOf(TrainingMetric.FATIGUE, TrainingMetric.PEAK_POWER, TrainingMetric.PEAK_FORCE)
    )
    val availableMetrics: LiveData<List<TrainingMetric>> get() = _availableMetrics

    /**
     * An empty main list leaves all three groups unchanged; for example, main [POWER] with
     * secondary [ROM] leaves the other five metrics available, in master-list order.
     */
    fun updateMetrics(mainMetricUpdate: List<TrainingMetric>, secondaryMetricsUpdate: List<TrainingMetric>) {
        val restMetrics = allAvailableMetrics.toMutableList()

        if (mainMetricUpdate.isEmpty()) {
            return
        }

        _mainMetric.value = mainMetricUpdate
        _secondaryMetrics.value = secondaryMetricsUpdate

        val moved = mainMetricUpdate.toMutableList() union
                secondaryMetricsUpdate.toMutableList()

        // Each chosen metric is removed once, and metrics missing from the master list are simply
        // skipped.
        moved.map {
            restMetrics.remove(it)
        }

        _availableMetrics.value = restMetrics
    }
}
