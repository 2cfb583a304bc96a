package fit.vitruve.vitruve.presentation.models.login

/**
 * What the login screen greets a signed-in user with; the name may be missing.
 */
data class LoggedUserView(
    val displayName: String?,
    val email: String
)
