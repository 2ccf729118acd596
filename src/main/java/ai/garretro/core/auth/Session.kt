/*
 * Holds a signed-in session and builds one from the server's JSON. It turns the relative
 * expires_in into an absolute expiry in epoch seconds, so the expiry can be stored and compared
 * later.
 */
package ai.garretro.core.auth

import org.json.JSONObject

/**
 * A signed-in session: who, the short-lived bearer with its expiry (epoch seconds) and the
 * refresh token that renews it.
 */
data class Session(
    val handle: String,
    val bearer: String,
    val bearerExpiresAt: Long,
    val refreshToken: String?,
) {
    /** True from [RENEW_BEFORE_SECONDS] before the bearer expires. */
    fun needsRenewal(now: Long): Boolean = now >= bearerExpiresAt - RENEW_BEFORE_SECONDS

    companion object {
        /**
         * With 60, a bearer that expires at 1000 needs renewal from now = 940 on, and at every
         * time past expiry.
         */
        const val RENEW_BEFORE_SECONDS = 60L

        /** Reads the server's answer to an exchange or a renewal, received at [now]. */
        fun fromAuthAnswer(body: String, now: Long): Session {
            val answer = JSONObject(body)
            // Malformed JSON, or a missing handle, bearer or expires_in, throws JSONException.
            // Only refresh_token may be absent, and an empty one becomes null.
            return Session(
                handle = answer.getString("handle"),
                bearer = answer.getString("bearer"),
                bearerExpiresAt = now + answer.getLong("expires_in"),
                refreshToken = answer.optString("refresh_token", "").takeIf { it.isNotEmpty() },
            )
        }
    }
}
