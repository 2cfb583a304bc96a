/*
 * Sealed user mapping error whose FieldError keeps fields that had no value apart from array
 * fields that were empty. The other three cases mark a user who is not an athlete, is not
 * registered, or was deleted.
 */
package fit.vitruve.vitruve.domain.models.errors

sealed class VitruveUserMapperError(message: String?, cause: Throwable?) : Throwable(message, cause) {
  class FieldError(val missingValueFieldNames: List<String>, val emptyArrayFieldNames:List<String>) : VitruveUserMapperError("VitruveUser mapper error", null)
  class UserIsNotAnAthlete() : VitruveUserMapperError("User is not an athlete, it must be a Vitruve Teams athlete", null)
  class UserNotRegistered() : VitruveUserMapperError("User not registered", null)
  class UserDeleted() : VitruveUserMapperError("User deleted", null)
}
