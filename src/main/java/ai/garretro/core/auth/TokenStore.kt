/*
 * Persists the session fields and a one-shot PKCE verifier under separate keys of one private
 * preferences file. clear() drops the session but leaves a pending verifier in place, and
 * takePending() hands out the verifier at most once.
 */
package ai.garretro.core.auth

import android.content.Context

/**
 * Keeps the session and the pending PKCE verifier on the device, in private preferences that
 * outlive the process. Writes are committed before they return.
 */
class TokenStore(context: Context) {

    private val prefs = context.getSharedPreferences("garretro-auth", Context.MODE_PRIVATE)

    fun savePending(verifier: String) {
        // commit() blocks until the value is written, so a process killed right after still finds
        // it.
        prefs.edit().putString(PENDING, verifier).commit()
    }

    /** The pending verifier, removed as it is taken so that it is used once. */
    fun takePending(): String? {
        val verifier = prefs.getString(PENDING, null)
        // Removed even when nothing was pending, so a second call always gets null.
        prefs.edit().remove(PENDING).commit()
        return verifier
    }

    fun save(session: Session) {
        // A null refreshToken given to putString removes that key, so load() reads null back.
        prefs.edit()
            .putString(HANDLE, session.handle)
            .putString(BEARER, session.bearer)
            .putLong(EXPIRES_AT, session.bearerExpiresAt)
            .putString(REFRESH, session.refreshToken)
            .commit()
    }

    fun load(): Session? {
        // A missing bearer or handle means no session. A missing expiry reads as 0, which
        // needsRenewal treats as already due.
        val bearer = prefs.getString(BEARER, null) ?: return null
        return Session(
            handle = prefs.getString(HANDLE, null) ?: return null,
            bearer = bearer,
            bearerExpiresAt = prefs.getLong(EXPIRES_AT, 0L),
            refreshToken = prefs.getString(REFRESH, null),
        )
    }

    fun clear() {
        prefs.edit().remove(HANDLE).remove(BEARER).remove(EXPIRES_AT).remove(REFRESH).commit()
    }

    private companion object {
        const val PENDING = "pending_verifier"
        const val HANDLE = "handle"
        const val BEARER = "bearer"
        const val EXPIRES_AT = "bearer_expires_at"
        const val REFRESH = "refresh_token"
    }
}
