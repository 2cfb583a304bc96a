/*
 * Wraps FirebaseAuth sign-in, sign-up, verification-email, password-reset and token calls behind
 * callback methods that report a Result. Each sign-in path waits on the Firebase task, rejects a
 * missing user or a user without an email, and then hands off to the private idToken helper, which
 * fetches the ID token and pairs it with the user in a FirebaseUserLoginDataDto. Sign-up and the
 * verification-email paths fetch the token first and pass it on only once sendEmailVerification
 * completes, so a send failure replaces the token result. The only shared state is the injected
 * FirebaseAuth and its current user. Most callbacks fire from Firebase completion listeners, but
 * the no-current-user failures are delivered synchronously.
 */
package fit.vitruve.vitruve.data.dataSources.firebaseAuthenticationDataSource

import android.app.Activity
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FederatedAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import fit.vitruve.vitruve.data.models.authentication.FirebaseUserLoginDataDto
import fit.vitruve.vitruve.data.models.errors.FirebaseAuthenticationError
import fit.vitruve.vitruve.data.models.errors.LoginCurrentUserError
import fit.vitruve.vitruve.data.models.errors.LoginError
import fit.vitruve.vitruve.data.models.errors.SendVerificationEmailError
import fit.vitruve.vitruve.data.models.errors.SignUpError
import java.util.Locale

class DefaultFirebaseAuthenticationDataSource(
	private val auth: FirebaseAuth,
) : FirebaseAuthenticationDataSource {
	override fun logOut() {
		auth.signOut()
	}

	override fun setCurrentLanguage(locale: Locale) {
		// Only the language part of the locale is passed, so a Spanish locale for Spain gives "es"
		// and the region is dropped; FirebaseAuth uses this code for the emails it sends.
		auth.setLanguageCode(locale.language)
	}

	override fun login(
		email: String,
		password: String,
		callback: (Result<FirebaseUserLoginDataDto>) -> Unit,
	) {
		auth.signInWithEmailAndPassword(email, password)
			.addOnCompleteListener { taskResult ->
				val user: FirebaseUser? = if (taskResult.isSuccessful) taskResult.result?.user else null
				// A failed task and a successful task without a user both end here, so the wrapped
				// exception can be null.
				if (user == null) {
					callback(
						Result.failure(
							FirebaseAuthenticationError.Other(taskResult.exception),
						),
					)
				} else if (!user.isEmailVerified) {
					// The unverified user is rejected without signing out, so auth.currentUser
					// stays set to that user; sendVerificationEmail relies on this when the emails
					// match.
					callback(Result.failure(LoginError.EmailNotVerified()))
				} else if (user.email == null) {
					callback(Result.failure(FirebaseAuthenticationError.NoEmail))
				} else {
					idToken(user = user, callback = callback)
				}
			}
	}

	/**
	 * Unlike the email and password overload, this path does not check whether the email is
	 * verified.
	 */
	override fun login(
		authCredential: AuthCredential,
		callback: (Result<FirebaseUserLoginDataDto>) -> Unit,
	) {
		auth.signInWithCredential(authCredential)
			.addOnCompleteListener { taskResult ->
				val user: FirebaseUser? = if (taskResult.isSuccessful) taskResult.result?.user else null
				if (user == null) {
					callback(
						Result.failure(
							FirebaseAuthenticationError.Other(taskResult.exception),
						),
					)
				} else if (user.email == null) {
					callback(Result.failure(FirebaseAuthenticationError.NoEmail))
				} else {
					idToken(user = user, callback = callback)
				}
			}
	}
	/**
	 * Runs the same steps as the credential login above.
	 */
	override fun loginFacebook(
		authCredential: AuthCredential,
		callback: (Result<FirebaseUserLoginDataDto>) -> Unit,
	) {
		auth.signInWithCredential(authCredential)
			.addOnCompleteListener { taskResult ->
				val user: FirebaseUser? = if (taskResult.isSuccessful) taskResult.result?.user else null
				if (user == null) {
					callback(
						Result.failure(
							FirebaseAuthenticationError.Other(taskResult.exception),
						),
					)
				} else if (user.email == null) {
					callback(Result.failure(FirebaseAuthenticationError.NoEmail))
				} else {
					idToken(user = user, callback = callback)
				}
			}
	}

	override fun interactiveLogin(
		activity: Activity,
		authProvider: FederatedAuthProvider,
		callback: (Result<FirebaseUserLoginDataDto>) -> Unit,
	) {
		// Opens the provider's sign-in flow on top of the given activity, and the result is
		// checked the same way as the credential logins.
		auth.startActivityForSignInWithProvider(activity, authProvider)
			.addOnCompleteListener { taskResult ->
				val user: FirebaseUser? = if (taskResult.isSuccessful) taskResult.result?.user else null
				if (user == null) {
					callback(
						Result.failure(
							FirebaseAuthenticationError.Other(taskResult.exception),
						),
					)
				} else if (user.email == null) {
					callback(Result.failure(FirebaseAuthenticationError.NoEmail))
				} else {
					idToken(user = user, callback = callback)
				}
			}
	}

	override fun signUp(
		email: String,
		password: String,
		callback: (Result<FirebaseUserLoginDataDto>) -> Unit,
	) {
		auth.createUserWithEmailAndPassword(email, password)
			.addOnCompleteListener { createUserTaskResult ->
				val user = if (createUserTaskResult.isSuccessful) createUserTaskResult.result?.user else null
				if (user == null) {
					val exception = createUserTaskResult.exception
					if (exception != null) {
						// A collision maps to UserAlreadyExists, any other exception is wrapped,
						// and a failure with no exception gives Other(null).
						if (exception is FirebaseAuthUserCollisionException) {
							callback(Result.failure(SignUpError.UserAlreadyExists()))
						} else {
							callback(
								Result.failure(FirebaseAuthenticationError.Other(exception)),
							)
						}
					} else {
						callback(
							Result.failure(FirebaseAuthenticationError.Other(null)),
						)
					}
				} else if (user.email == null) {
					callback(Result.failure(FirebaseAuthenticationError.NoEmail))
				} else {
					// r is whatever idToken produced, success or failure. The verification email
					// is sent in both cases, and r reaches the caller only if the send succeeds.
					idToken(user = user) { r ->
						user.sendEmailVerification()
							.addOnCompleteListener { result ->
								if (result.isSuccessful) {
									callback(r)
								} else {
									callback(
										Result.failure(
											SignUpError.CouldNotSendVerificationEmail(),
										),
									)
								}
							}
					}
				}
			}
	}

	override fun resetPassword(
		email: String,
		callback: (Boolean) -> Unit,
	) {
		// Only the success flag is reported, and any exception from the task is dropped.
		auth.sendPasswordResetEmail(email)
			.addOnCompleteListener { resetPasswordTask ->
				callback(resetPasswordTask.isSuccessful)
			}
	}

	override fun sendVerificationEmail(
		email: String,
		password: String,
		callback: (Result<FirebaseUserLoginDataDto>) -> Unit,
	) {
		val currentUser = auth.currentUser
		// An exact, case-sensitive email match reuses the signed-in session, so the password is
		// not used and no second sign-in happens.
		if (currentUser != null && currentUser.email == email) {
			idToken(user = currentUser) { r ->
				currentUser.sendEmailVerification()
					.addOnCompleteListener { result ->
						if (result.isSuccessful) {
							callback(r)
						} else {
							callback(
								Result.failure(
									SendVerificationEmailError.CouldNotSendVerificationEmail(),
								),
							)
						}
					}
			}
		} else {
			auth.signInWithEmailAndPassword(email, password)
				.addOnCompleteListener { taskResult ->
					val user = if (taskResult.isSuccessful) taskResult.result?.user else null
					if (user == null) {
						callback(
							Result.failure(
								FirebaseAuthenticationError.Other(taskResult.exception),
							),
						)
					} else if (user.isEmailVerified) {
						// When signing in fresh, an already verified account is refused instead of
						// being sent another email.
						callback(Result.failure(SendVerificationEmailError.EmailIsVerified()))
					} else if (user.email == null) {
						callback(Result.failure(FirebaseAuthenticationError.NoEmail))
					} else {
						idToken(user = user) { r ->
							user.sendEmailVerification()
								.addOnCompleteListener { result ->
									if (result.isSuccessful) {
										callback(r)
									} else {
										callback(
											Result.failure(
												SendVerificationEmailError.CouldNotSendVerificationEmail(),
											),
										)
									}
								}
						}
					}
				}
		}
	}

	override fun sendVerificationEmailFacebook(
		email: String,
		callback: (Result<FirebaseUserLoginDataDto>) -> Unit,
	) {
		val currentUser = auth.currentUser
		// With no password there is no fallback sign-in, so only a current session with the same
		// email can receive the email; otherwise the result is NoCurrentUser.
		if (currentUser != null && currentUser.email == email) {
			idToken(user = currentUser) { r ->
				currentUser.sendEmailVerification()
					.addOnCompleteListener { result ->
						if (result.isSuccessful) {
							callback(r)
						} else {
							callback(
								Result.failure(
									SendVerificationEmailError.CouldNotSendVerificationEmail(),
								),
							)
						}
					}
			}
		} else {
			callback(Result.failure(FirebaseAuthenticationError.NoCurrentUser))
		}
	}

	override fun loginWithCurrentUser(callback: (Result<FirebaseUserLoginDataDto>) -> Unit) {
		val user: FirebaseUser? = auth.currentUser
		if (user == null) {
			callback(Result.failure(LoginCurrentUserError.NoCurrentUserAvailable()))
		} else {
			// No verification or email checks are made here, unlike the interactive sign-in paths.
			idToken(user = user, callback = callback)
		}
	}

	override fun refreshToken(
		force: Boolean,
		callback: (Result<String>) -> Unit,
	) {
		val currentUser = auth.currentUser
		if (currentUser != null) {
			// With force set to true the token is fetched fresh from the server, and with false a
			// cached unexpired token may be returned.
			currentUser.getIdToken(force)
				.addOnCompleteListener { idTokenTaskResult ->
					val idToken = if (idTokenTaskResult.isSuccessful) idTokenTaskResult.result?.token else null
					if (idToken != null) {
						callback(Result.success(idToken))
					} else {
						callback(
							Result.failure(
								FirebaseAuthenticationError.Other(idTokenTaskResult.exception),
							),
						)
					}
				}
		} else {
			callback(
				Result.failure(FirebaseAuthenticationError.NoCurrentUser),
			)
		}
	}

	private fun idToken(
		user: FirebaseUser,
		callback: (Result<FirebaseUserLoginDataDto>) -> Unit,
	) {
		// Passing false lets Firebase return the cached token while it is still valid, which
		// avoids a network round trip after each sign-in.
		user.getIdToken(false)
			.addOnCompleteListener { idTokenTaskResult ->
				val idToken = if (idTokenTaskResult.isSuccessful) idTokenTaskResult.result?.token else null
				if (idToken != null) {
					callback(
						Result.success(
							FirebaseUserLoginDataDto(
								token = idToken,
								user = user,
							),
						),
					)
				} else {
					callback(
						Result.failure(
							FirebaseAuthenticationError.Other(idTokenTaskResult.exception),
						),
					)
				}
			}
	}
}
