/*
 * Describes a partial update to the user identified by uid. Every other field defaults to
 * NoNewValue, so a caller sets only the fields it wants changed, and isNotEmpty tells whether
 * anything is set at all. lastName and imagePath use UpdateNullableValue, while the rest use
 * UpdateValue.
 */
package fit.vitruve.vitruve.data.models.user

import fit.vitruve.vitruve.data.models.UpdateNullableValue
import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import java.math.BigDecimal
import java.util.Date

data class UpdateVitruveUserDto(
    val uid: String,
    val name: UpdateValue<String> = UpdateValue.NoNewValue(),
    val lastName: UpdateNullableValue<String> = UpdateNullableValue.NoNewValue(),
    val imagePath: UpdateNullableValue<String> = UpdateNullableValue.NoNewValue(),
    val height: UpdateValue<BigDecimal> = UpdateValue.NoNewValue(),
    val sports: UpdateValue<List<UserSport>> = UpdateValue.NoNewValue(),
    val preferredSystemOfMeasurement: UpdateValue<SystemOfMeasurement> = UpdateValue.NoNewValue(),
    val gender: UpdateValue<UserGender> = UpdateValue.NoNewValue(),
    val weights: UpdateValue<List<BodyWeightDto>> = UpdateValue.NoNewValue(),
    val birthDate: UpdateValue<Date> = UpdateValue.NoNewValue(),
    val profileType: UpdateValue<UserProfileType> = UpdateValue.NoNewValue(),
    val email: UpdateValue<String> = UpdateValue.NoNewValue(),
    val mainVelocityMetric: UpdateValue<MainVelocityMetric> = UpdateValue.NoNewValue()
) {
    /**
     * True when at least one field carries a new value. lastName and imagePath are checked with
     * hasNullableValue, and every other field with hasValue. uid is not checked, so a DTO built
     * only with uid counts as empty.
     */
    fun isNotEmpty(): Boolean =
        name.hasValue() ||
                lastName.hasNullableValue() ||
                imagePath.hasNullableValue() ||
                height.hasValue() ||
                sports.hasValue() ||
                preferredSystemOfMeasurement.hasValue() ||
                gender.hasValue() ||
                weights.hasValue() ||
                birthDate.hasValue() ||
                profileType.hasValue() ||
                email.hasValue() ||
                mainVelocityMetric.hasValue()

    fun isEmpty() = !isNotEmpty()

}
