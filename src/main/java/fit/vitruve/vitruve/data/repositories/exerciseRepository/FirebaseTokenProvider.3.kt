/*
 * Wraps a token string in a factory that builds a FirebaseToken whenever it is called.
 */
package fit.vitruve.vitruve.data.repositories.exerciseRepository

import fit.vitruve.vitruve.presentation.models.FirebaseToken

@Suppress("FunctionName")
fun FirebaseTokenProvider(newToken: String): () -> FirebaseToken = { FirebaseToken(newToken) }
