/*
 * Wraps the refreshed token string in a new FirebaseToken each time it is invoked.
 */
package fit.vitruve.vitruve.data.repositories.encoderAnalyticsRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

class RepetitionsFirebaseTokenProvider(
  private val newToken: String
): Function0<FirebaseToken> {

  override operator fun invoke(): FirebaseToken {
    return FirebaseToken(newToken)
  }
}
