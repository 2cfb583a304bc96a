/*
 * Models a user whose identity is its id alone: equals and hashCode ignore every other property.
 * getCurrentWeight returns the weight entry with the greatest date.time. getFullName joins the
 * trimmed first and last names. toString is overridden by hand and lists every constructor
 * property.
 */
package fit.vitruve.vitruve.domain.models.user

import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.user.LinkedOrganization
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.data.models.user.UserGender
import fit.vitruve.vitruve.data.models.user.UserProfileType
import fit.vitruve.vitruve.data.models.user.UserRegistrationType
import fit.vitruve.vitruve.data.models.user.UserSport
import fit.vitruve.vitruve.domain.models.BodyWeight

import java.io.Serializable
import java.math.BigDecimal

data class User (

  val id: String,

  val name: String,
  val lastName: String?,

  val gender: UserGender,

  val height: BigDecimal,
  val email: String,

  val sports: List<UserSport>,
  val weights: List<BodyWeight>,

  val profilePicturePath: String?,

  val preferredSystemOfMeasurement: SystemOfMeasurement,
  val mainVelocityMetric: MainVelocityMetric,

  val profileType: UserProfileType,
  val registrationType: UserRegistrationType,

  val linkedOrganizations: List<LinkedOrganization>
) : Serializable{

  /**
   * This throws a NullPointerException when weights is empty, because of the !!. On ties,
   * maxByOrNull keeps the first entry in list order. For example, entries with times 100 and 200
   * return the 200 one.
   */
  fun getCurrentWeight(): BodyWeight = weights.maxByOrNull { it.date.time }!!
  /**
   * For example, name " Ana " with lastName " Ruiz " gives "Ana Ruiz". If lastName is null or
   * blank, the result is "Ana" with no trailing space.
   */
  fun getFullName(): String = name.trim() +
    lastName?.trim()?.takeIf { it.isNotEmpty() }?.let { " $it" }.orEmpty()

  /**
   * Two Users with the same id are equal even if their other data differs, so copy() with changed
   * fields still equals the original.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as User

    if (id != other.id) return false

    return true
  }

  /**
   * This hashes only id, which matches equals and keeps Users with the same id together in hash
   * sets and maps.
   */
  override fun hashCode(): Int {
    return id.hashCode()
  }

  /**
   * Properties are listed by hand in declaration order, so a new property must be added here to
   * appear in the output.
   */
  override fun toString(): String {
    return "User(id=$id, name=$name, lastName=$lastName, gender=$gender, height=$height, email=$email, sports=$sports, weights=$weights, profilePicturePath=$profilePicturePath, preferredSystemOfMeasurement=$preferredSystemOfMeasurement, mainVelocityMetric=$mainVelocityMetric, profileType=$profileType, registrationType=$registrationType, linkedOrganizations=$linkedOrganizations)"
  }


}
