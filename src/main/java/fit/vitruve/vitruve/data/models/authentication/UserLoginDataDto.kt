/*
 * Pairs a token with the user's authentication details without any Firebase types.
 */
package fit.vitruve.vitruve.data.models.authentication

data class UserLoginDataDto(
    val token: String,
    val userAuthentication: UserAuthenticationDto,
)
