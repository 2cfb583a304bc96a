package fit.vitruve.vitruve.presentation.models

/**
 * The signed-in user's Firebase id token, registered in the container as a singleton and sent as
 * the bearer of every backend request.
 */
data class FirebaseToken(val token: String)
