/*
 * Pairs a training with optional per-day header data; a null headerInfo means the training comes
 * with no header.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.domain.models.training.Training
import java.math.BigDecimal
import java.util.Date

data class TrainingWithDayInfo(val headerInfo: HeaderInfo?, val training: Training) {
    data class HeaderInfo(val dayDate: Date, val highestOneRepetitionMaximumOfDay: BigDecimal?, val trainingIdForDay: List<String>)
}
