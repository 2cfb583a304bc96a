/*
 * Turns an UpdateVitruveUserDto into a partial-update map keyed by stored field names. The uid is
 * always included, and every other field appears only when the DTO sets it. Photo and surname can
 * also be written as explicit nulls.
 */
package fit.vitruve.vitruve.data.models.mappers

import fit.vitruve.vitruve.data.models.UpdateNullableValue
import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.models.user.UpdateVitruveUserDto

object UpdateVitruveUserMapper {

    fun dtoToMap(dto: UpdateVitruveUserDto): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        // This is the only unconditional entry, so even a DTO with nothing else set still yields a
        // one-entry map holding the uid.
        map["uid"] = dto.uid

        // Only photo and surname use UpdateNullableValue, so only these two keys can be set to
        // null; the rest are skipped unless they hold a value.
        if (dto.imagePath is UpdateNullableValue.Null) {
            map["photo"] = null
        } else if (dto.imagePath is UpdateNullableValue.Value) {
            map["photo"] = dto.imagePath.value
        }
        if (dto.lastName is UpdateNullableValue.Null) {
            map["surname"] = null
        } else if (dto.lastName is UpdateNullableValue.Value) {
            map["surname"] = dto.lastName.value
        }

        if (dto.name is UpdateValue.Value) {
            map["name"] = dto.name.value
        }

        if (dto.height is UpdateValue.Value) {
            map["height"] = dto.height.value
        }

        if (dto.sports is UpdateValue.Value) {
            map["sports"] = dto.sports.value
        }

        // The measurement system preference is stored under "measuresUnit", just as lastName above
        // goes under "surname".
        if (dto.preferredSystemOfMeasurement is UpdateValue.Value) {
            map["measuresUnit"] = dto.preferredSystemOfMeasurement.value
        }

        if (dto.gender is UpdateValue.Value) {
            map["gender"] = dto.gender.value
        }

        if (dto.weights is UpdateValue.Value) {
            map["weights"] = dto.weights.value
        }

        if (dto.birthDate is UpdateValue.Value) {
            map["birthDate"] = dto.birthDate.value
        }

        if (dto.profileType is UpdateValue.Value) {
            map["profileType"] = dto.profileType.value
        }

        if (dto.email is UpdateValue.Value) {
            map["email"] = dto.email.value
        }

        if (dto.mainVelocityMetric is UpdateValue.Value) {
            map["mainVelocityMetric"] = dto.mainVelocityMetric.value
        }

        return map
    }
}
