/*
 * Turns a login response DTO into UserLoginData, lifting uid, email, name and verification status
 * out of the nested userAuthentication.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.authentication.UserLoginDataDto
import fit.vitruve.vitruve.domain.models.user.UserLoginData

object UserLoginDataMapper {
    fun dtoToEntity(dto: UserLoginDataDto): UserLoginData {
        return UserLoginData(
            token = dto.token,
            uid = dto.userAuthentication.uid,
            email = dto.userAuthentication.email!!.trim(),
            name = dto.userAuthentication.name?.trim()?.takeIf { it.isNotEmpty() },
            emailVerified = dto.userAuthentication.emailVerified,        )
    }
}
