/*
 * The two outcomes of a sign-in: a session, or the reason it failed.
 */
package ai.garretro.core.auth

sealed class SignInResult {
    data class SignedIn(val session: Session) : SignInResult()

    data class Failed(val reason: String) : SignInResult()
}
