/*
 * Wraps the login data of a newly created user account.
 */
package fit.vitruve.vitruve.presentation.models.signUp

import fit.vitruve.vitruve.domain.models.user.UserLoginData

data class CreatedUserAccountView(
    val userLoginData: UserLoginData
)
