package fit.vitruve.vitruve.data.repositories.userRepository

import com.google.firebase.auth.FirebaseAuth

import fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource.FirebaseAuthenticationDataSource
import fit.vitruve.vitruve.data.models.errors.ConnectionFailure
import fit.vitruve.vitruve.data.models.errors.NetworkServiceError
import fit.vitruve.vitruve.data.models.user.UserDto
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.register
import fit.vitruve.vitruve.testing.AppTest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The user repository as the container resolves it, against the backend stand-in: GET users/me
 * goes through RetrofitUtils.createTask, its availability check and its token refresh.
 */
class DefaultUserRepositoryTest : AppTest() {

    @Test
    fun rejectedTokenIsRefreshedOnceAndTheCallRetried() {
        val email = registeredUser()
        val authentication = ExpiredTokenAuthentication(getInjected(FirebaseAuthenticationDataSource::class))
        register(FirebaseAuthenticationDataSource::class) { authentication }

        assertEquals(email, currentUser().getOrThrow().email)
        assertEquals(1, authentication.forcedRefreshes)
        assertEquals(2, backend.requests.count { it == "GET users/me" })
    }

    @Test
    fun unreachableBackendFailsBeforeTheCall() {
        registeredUser()
        val token = idToken()
        backend.stop()

        // The endpoint itself, had it been called, fails with a Failure around the refused connection.
        val error = currentUser(token).exceptionOrNull()
        assertTrue(error is NetworkServiceError.ConnectionError && error.cause === ConnectionFailure.BackendServerUnreachable)
    }

    // The Firebase stand-in's tasks complete at once.
    private fun idToken(): String = FirebaseAuth.getInstance().currentUser!!.getIdToken(false).result.token!!

    private fun currentUser(token: String = idToken()): Result<UserDto> {
        var result: Result<UserDto>? = null
        getInjected(UserRepository::class).getCurrentUser(token, "test-device") { result = it }
        waitUntil("the current user") { result != null }
        return result!!
    }

    /**
     * The app's own Firebase data source, whose id token the server refuses until a forced refresh
     * gives a new one.
     */
    private class ExpiredTokenAuthentication(private val firebase: FirebaseAuthenticationDataSource) :
        FirebaseAuthenticationDataSource by firebase {

        var forcedRefreshes = 0
        private var token = "stub.expired"

        override fun refreshToken(force: Boolean, callback: (Result<String>) -> Unit) {
            if (!force) return callback(Result.success(token))
            forcedRefreshes++
            firebase.refreshToken(true) { result ->
                result.onSuccess { token = it }
                callback(result)
            }
        }
    }
}
