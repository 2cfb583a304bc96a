/*
 * Represents a partial update to a user's profile, where each of the ten fields is wrapped in
 * UpdateValue or UpdateNullableValue and defaults to NoNewValue. A caller sets only the fields it
 * wants to change. isNotEmpty asks every wrapper whether it holds a value, and isEmpty is its
 * negation. The class is Serializable, so the wrapper and model types it holds must be
 * serializable too.
 */
package fit.vitruve.vitruve.domain.models.user

import fit.vitruve.vitruve.data.models.UpdateNullableValue
import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.data.models.user.UserGender
import fit.vitruve.vitruve.data.models.user.UserProfileType
import fit.vitruve.vitruve.data.models.user.UserSport
import fit.vitruve.vitruve.domain.models.BodyWeight

import java.io.Serializable
import java.math.BigDecimal

data class UpdateVitruveUserData (

  val name: UpdateValue<String> = UpdateValue.NoNewValue(),
  val lastName: UpdateNullableValue<String> = UpdateNullableValue.NoNewValue(),
  val weights: UpdateValue<List<BodyWeight>> = UpdateValue.NoNewValue(),
  val height: UpdateValue<BigDecimal> = UpdateValue.NoNewValue(),
  val preferredSystemOfMeasurement: UpdateValue<SystemOfMeasurement> = UpdateValue.NoNewValue(),
  val gender: UpdateValue<UserGender> = UpdateValue.NoNewValue(),

  val sports: UpdateValue<List<UserSport>> = UpdateValue.NoNewValue(),
  val profilePicturePath: UpdateNullableValue<String> = UpdateNullableValue.NoNewValue(),
  val profileType: UpdateValue<UserProfileType> = UpdateValue.NoNewValue(),
  val mainVelocityMetric: UpdateValue<MainVelocityMetric> = UpdateValue.NoNewValue(),

): Serializable {
  /**
   * The checks run in declaration order and stop at the first field that reports a value. A newly
   * added field must be added here, or an update holding only that field will not count.
   */
  fun isNotEmpty(): Boolean {
    return name.hasValue() ||
      lastName.hasNullableValue() ||
      weights.hasValue() ||
      height.hasValue() ||
      preferredSystemOfMeasurement.hasValue() ||
      gender.hasValue() ||
      sports.hasValue() ||
      profilePicturePath.hasNullableValue() ||
      profileType.hasValue() ||
      mainVelocityMetric.hasValue()
  }

  /**
   * This is computed on every access from isNotEmpty and is not stored, so it cannot disagree with
   * that method.
   */
  val isEmpty: Boolean
    get() = !this.isNotEmpty()
}
