/*
 * Wraps a Firebase login result into UserLoginDataDto. It keeps the token and converts the
 * Firebase user through UserAuthenticationMapper.
 */
package fit.vitruve.vitruve.data.models.mappers

import fit.vitruve.vitruve.data.models.authentication.FirebaseUserLoginDataDto
import fit.vitruve.vitruve.data.models.authentication.UserLoginDataDto

object UserLoginDataMapper {
    fun firebaseUserLoginDataToUserLoginDataDto(
        firebaseUserLoginDataDto: FirebaseUserLoginDataDto
    ): UserLoginDataDto = UserLoginDataDto(
        token = firebaseUserLoginDataDto.token,
        userAuthentication = UserAuthenticationMapper.firebaseUserToUserAuthDto(
            firebaseUserLoginDataDto.user
        )
    )
}
