/*
 * Turns an UpdateExerciseDto into a partial-update map keyed by stored field names. Each field is
 * written only when the DTO holds a value, so unset fields are left out of the map entirely. The
 * image path is the one field that can also be written as an explicit null under "photo".
 */
package fit.vitruve.vitruve.data.models.mappers

import fit.vitruve.vitruve.data.models.UpdateNullableValue
import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.models.exercise.UpdateExerciseDto

object UpdateExerciseMapper {
    /**
     * Returns a new map each call; a DTO with every field unset yields an empty map.
     */
    fun dtoToMap(dto: UpdateExerciseDto): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()

        // The is-check smart-casts dto.name to UpdateValue.Value, which is what lets the next line
        // read .value without a cast.
        if (dto.name is UpdateValue.Value) {
            map["name"] = dto.name.value
        }
        // Null and Value are checked separately, so Null puts a null under "photo", while any
        // other state leaves the key absent.
        if (dto.imagePath is UpdateNullableValue.Null) {
            map["photo"] = null
        } else if (dto.imagePath is UpdateNullableValue.Value) {
            map["photo"] = dto.imagePath.value
        }
        if (dto.formulas is UpdateValue.Value) {
            map["formulas"] = dto.formulas.value
        }
        // Some keys differ from the DTO property names: rangeOfMotionROM goes under "rom", the 1RM
        // threshold under "thresholdRM" and muscleIds under "muscles".
        if (dto.rangeOfMotionROM is UpdateValue.Value) {
            map["rom"] = dto.rangeOfMotionROM.value
        }
        if (dto.thresholdOneRepetitionMaximum1RM is UpdateValue.Value) {
            map["thresholdRM"] = dto.thresholdOneRepetitionMaximum1RM.value
        }
        if (dto.predominantWorkGroup is UpdateValue.Value) {
            map["predominantWorkGroup"] = dto.predominantWorkGroup.value
        }
        if (dto.muscleIds is UpdateValue.Value) {
            map["muscles"] = dto.muscleIds.value
        }
        if (dto.vitruveTags is UpdateValue.Value) {
            map["vitruveTags"] = dto.vitruveTags.value
        }
        if (dto.customTags is UpdateValue.Value) {
            map["customTags"] = dto.customTags.value
        }
        if (dto.mainVariable is UpdateValue.Value) {
            map["mainVariable"] = dto.mainVariable.value
        }
        if (dto.isFavourite is UpdateValue.Value) {
            map["isFavourite"] = dto.isFavourite.value
        }
        if (dto.videoUrl is UpdateValue.Value) {
            map["videoUrl"] = dto.videoUrl.value
        }
        if (dto.vbtCamRom is UpdateValue.Value) {
            map["vbtCamRom"] = dto.vbtCamRom.value
        }
        if (dto.comments is UpdateValue.Value) {
            map["comments"] = dto.comments.value
        }
        if (dto.mainMetric is UpdateValue.Value) {
            map["mainMetric"] = dto.mainMetric.value
        }
        if (dto.secondaryMetrics is UpdateValue.Value) {
            map["secondaryMetrics"] = dto.secondaryMetrics.value
        }

        return map
    }
}
