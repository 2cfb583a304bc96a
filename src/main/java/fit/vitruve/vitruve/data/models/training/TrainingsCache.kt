package fit.vitruve.vitruve.data.models.training

import fit.vitruve.vitruve.domain.models.training.Training

/**
 * Cached [Training] objects together with the time of their last update
 * */
data class TrainingsCache(
    val trainings: List<Training>,
    val lastUpdateDate: Long
)
