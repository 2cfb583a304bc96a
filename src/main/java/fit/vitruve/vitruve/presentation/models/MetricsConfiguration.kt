/*
 * Serializable pair of required main metrics and optional secondary metrics, so it can be passed
 * between components.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.data.models.training.TrainingMetric

import java.io.Serializable

public data class MetricsConfiguration(
    public val mainMetric: List<TrainingMetric>,
    public val secondaryMetrics: List<TrainingMetric>?
) : Serializable
