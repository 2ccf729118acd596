package ai.garretro.core.auth

import ai.garretro.core.http.HttpResult
import ai.garretro.core.http.GarretroHttp
import ai.garretro.domain.Environment
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Native sign-in and the single-flight renewal of the session.
 *
 * All renewal runs behind a mutex so concurrent callers share one renewal.
 */
class NativeAuth(
    private val env: Environment,
    private val app: String?,
    private val store: TokenStore,
    private val http: GarretroHttp,
    private val clock: () -> Long = { System.currentTimeMillis() / 1_000 },
) {
    // The kotlinx Mutex is not reentrant, so code that already holds it must call renewLocked
    // directly and never bearer(), renew() or signOut().
    private val mutex = Mutex()

    /** The URL the browser opens for sign-in. */
    fun loginUrl(pkce: Pkce): String {
        val base = StringBuilder(env.authOrigin)
            .append("/auth/login?native_challenge=").append(pkce.challenge)
        if (app != null) {
            base.append("&native_app=").append(app)
        }
        return base.toString()
    }

    /** Opens sign-in in a Custom Tab. */
    fun startSignIn(context: Context) {
        val pkce = Pkce.create()
        // Only the challenge goes into the URL and the verifier stays on the device. It is stored
        // before launch so completeSignIn can find it when the browser returns.
        store.savePending(pkce.verifier)

        CustomTabsIntent.Builder().setShowTitle(true).build()
            .launchUrl(context, Uri.parse(loginUrl(pkce)))
    }

    /**
     * Completes sign-in from the browser return. Exchanges the bridge grant
     * for a session.
     */
    suspend fun completeSignIn(returned: Uri): SignInResult {
        val bridge = returned.getQueryParameter("bridge")
            ?: return SignInResult.Failed("no bridge token")

        val verifier = store.takePending()
            ?: return SignInResult.Failed("no sign-in in progress")

        val body = JSONObject()
            .put("bridge", bridge)
            .put("verifier", verifier)
            .apply { if (app != null) put("app", app) }

        return when (val r = http.postJson("${env.authOrigin}/auth/native/exchange", body.toString(), authenticated = false)) {
            is HttpResult.Ok -> {
                val session = Session.fromAuthAnswer(r.body, clock())
                store.save(session)
                SignInResult.SignedIn(session)
            }
            is HttpResult.Unauthorised -> SignInResult.Failed(errorOf(r.body))
            else -> SignInResult.Failed(r.toString())
        }
    }

    /**
     * A currently-usable bearer, renewing only when the expiry horizon arrives.
     * Single-flight: concurrent callers share one renewal.
     */
    suspend fun bearer(): String? = mutex.withLock {
        val held = store.load() ?: return@withLock null
        // This check runs after the lock is taken. A caller that waited behind a renewal sees the
        // saved session and returns its bearer instead of renewing again.
        if (!held.needsRenewal(clock())) {
            return@withLock held.bearer
        }
        renewLocked(held)?.bearer
    }

    /** Forces renewal regardless of expiry. */
    suspend fun renew(): Session? = mutex.withLock {
        val held = store.load() ?: return@withLock null
        renewLocked(held)
    }

    // Must be called holding [mutex].
    private suspend fun renewLocked(held: Session): Session? {
        val refresh = held.refreshToken
            // No refresh token: keep the held session only while its bearer is still valid.
            ?: return if (held.bearerExpiresAt > clock()) held else null

        val body = JSONObject()
            .put("refresh_token", refresh)
            .apply { if (app != null) put("app", app) }

        return when (val r = http.postJson("${env.authOrigin}/auth/native/renew", body.toString(), authenticated = false)) {
            is HttpResult.Ok -> {
                val renewed = Session.fromAuthAnswer(r.body, clock())
                store.save(renewed)
                renewed
            }
            // The refresh token is spent; only an interactive sign-in recovers.
            is HttpResult.Unauthorised -> {
                store.clear()
                null
            }
            // Any other failure: fall back to the held bearer if still valid.
            else -> if (held.bearerExpiresAt > clock()) held else null
        }
    }

    /** Revokes the refresh token and clears local state. */
    suspend fun signOut(): HttpResult? = mutex.withLock {
        val held = store.load()
        // Local state is cleared before the revoke request, so sign-out takes effect on the device
        // even if that request fails.
        store.clear()
        // With no refresh token there is nothing to revoke, and the result is null.
        val refresh = held?.refreshToken ?: return@withLock null

        val body = JSONObject().put("refresh_token", refresh)
        http.postJson("${env.authOrigin}/auth/native/revoke", body.toString(), authenticated = false)
    }

    fun current(): Session? = store.load()

    // Falls back to "refused" when the body isn't JSON or has no "error" string.
    private fun errorOf(body: String): String =
        runCatching { JSONObject(body).getString("error") }.getOrDefault("refused")
}
