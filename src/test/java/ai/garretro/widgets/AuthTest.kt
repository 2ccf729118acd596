/*
 * Robolectric tests of sign-in from end to end. The real MainActivity is driven through Host, and
 * SignInStandIn answers the HTTP calls. They cover the login URL, the one-time use of a return,
 * the shown failures, renewal of the bearer under concurrency and under failure, the Authorization
 * header, and the effects of sign-out. Host.close runs after each test, so screens left by one
 * test cannot stall the next.
 */
package ai.garretro.widgets

import ai.garretro.core.auth.NativeAuth
import ai.garretro.core.auth.Session
import ai.garretro.core.auth.TokenStore
import ai.garretro.core.http.HttpResult
import ai.garretro.domain.Environment
import ai.garretro.widgets.cache.WidgetCache
import android.content.Intent
import android.net.Uri
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AuthTest {

    @After
    fun close() = Host.close()

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIn() {
            // Reading the lazy property starts the server once and sets garretro.authOrigin before
            // any Environment is built here.
            Host.standIn
        }
    }

    /**
     * Epoch seconds, the unit of Session.bearerExpiresAt.
     */
    private val now get() = System.currentTimeMillis() / 1_000

    @Test
    fun signInOpensTheLoginPageAndTheReturnSignsInAndEnqueuesARefresh() {
        // online = false leaves the network unvalidated, which Host notes WorkManager treats as
        // none. The test then expects the refresh work to be ENQUEUED.
        val login = Host.signIn(Host.open(online = false), "ada")
        assertEquals("${Host.standIn.origin}/auth/login", login.toString().substringBefore('?'))
        assertEquals("widgets", login.getQueryParameter("native_app"))
        // 43 is the length of a 32-byte hash in unpadded base64url.
        assertEquals(43, login.getQueryParameter("native_challenge")!!.length)
        assertEquals("ada", TokenStore(Host.app).load()!!.handle)
        // single() fails on no entry or on several, so exactly one unique widgets-refresh work
        // must exist.
        val work = WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork("widgets-refresh").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun aReturnThatStartsTheScreenIsTakenOnceThoughARotationRecreatesIt() {
        val first = Host.open(online = false)
        Host.click(first.get(), "sign-in")
        // No browser runs. The tab's intent is read from the shadow instead.
        val tab = shadowOf(first.get()).nextStartedActivity.data!!
        // Robolectric's recreate() hands on the launch intent only, so the return launches the screen.
        val screen = Host.open(online = false, Intent(Intent.ACTION_VIEW, Host.browse(tab.toString(), "ada")))
        Host.await("signed in") { "Signed in as ada" in Host.texts(screen.get()) }
        // Recreation hands the same return intent to the screen again. The assertion below expects
        // no "Sign-in failed" message, so the second delivery must not be treated as a new
        // sign-in.
        screen.recreate()
        Host.settle()
        val shown = Host.texts(screen.get())
        assertTrue(shown.toString(), "Signed in as ada" in shown && shown.none { it.startsWith("Sign-in failed") })
    }

    @Test
    fun signInFailuresAreShown() {
        val screen = Host.open()
        fun returns(uri: String, reason: String) {
            screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            Host.await(reason) { "Sign-in failed: $reason" in Host.texts(screen.get()) }
        }
        // No sign-in has started, so no verifier is pending.
        returns("ai.garretro.widgets://auth?bridge=made-up", "no sign-in in progress")
        Host.click(screen.get(), "sign-in")
        // After the click a verifier is pending, but the return carries no bridge parameter.
        returns("ai.garretro.widgets://auth", "no bridge token")
        // A bridge value the server never issued is refused.
        returns("ai.garretro.widgets://auth?bridge=made-up", "unknown or spent bridge")
        // None of the failures leaves a session behind.
        assertNull(Host.app.auth.current())
    }

    @Test
    fun bearerRenewsOnceWhenDueAndARefusedRenewalClearsTheSession() {
        Host.signIn(Host.open(online = false), "ada")
        val auth = Host.app.auth
        val store = TokenStore(Host.app)
        val held = store.load()!!
        runBlocking {
            assertEquals(held.bearer, auth.bearer())
            // An expiry 30 s away is inside the 60 s renewal window, so the next bearer() call
            // must renew.
            store.save(held.copy(bearerExpiresAt = now + 30))
            // Both concurrent calls must return the bearer that ends up stored, which holds only
            // if they share one renewal.
            val both = listOf(async(Dispatchers.IO) { auth.bearer() }, async(Dispatchers.IO) { auth.bearer() }).awaitAll()
            val renewed = store.load()!!
            assertEquals(listOf(renewed.bearer, renewed.bearer), both)
            assertNotEquals(held.bearer, renewed.bearer)
            // A renewal also rotates the refresh token.
            assertNotEquals(held.refreshToken, renewed.refreshToken)
            // The first refresh token was spent by the renewal: the stand-in refuses it.
            store.save(renewed.copy(refreshToken = held.refreshToken))
            // A refused renewal must return null and also wipe the stored session.
            assertNull(auth.renew())
            assertNull(store.load())
        }
    }

    @Test
    fun renewalThatGetsNoAnswerKeepsOnlyABearerThatIsStillValid() {
        // Binding port 0 and closing the socket leaves a local port with nothing listening, so
        // connections to it are refused.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty(Environment.AUTH_ORIGIN_PROPERTY, "http://127.0.0.1:$closed")
        // The property is restored right after of() reads it, so only this Environment points at
        // the closed port.
        val env = try { Environment.of("beta") } finally { System.setProperty(Environment.AUTH_ORIGIN_PROPERTY, Host.standIn.origin) }
        val store = TokenStore(Host.app)
        val auth = NativeAuth(env, WidgetsApp.AUTH_APP, store, Host.app.plain)
        runBlocking {
            store.save(Session("ada", "b1", now + 30, "r1"))
            // With 30 s left, renewal is due but cannot connect, and the bearer that is still
            // valid is returned.
            assertEquals("b1", auth.bearer())
            store.save(Session("ada", "b1", now - 1, "r1"))
            // The bearer is expired and renewal gets no answer, so the result is null. The session
            // stays stored because nothing refused it.
            assertNull(auth.bearer())
            assertEquals("b1", store.load()!!.bearer)
        }
    }

    @Test
    fun authenticatedHttpSendsTheBearer() {
        // 900 s ahead is far outside the 60 s window, so b1 should be sent without a renewal.
        TokenStore(Host.app).save(Session("ada", "b1", now + 900, null))
        val seen = mutableListOf<String?>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { call ->
            seen += call.requestHeaders.getFirst("Authorization")
            // 204 with length -1 sends no body, which must come back as Ok with empty text.
            call.sendResponseHeaders(204, -1)
            call.close()
        }
        server.start()
        try {
            val result = runBlocking { Host.app.http.postJson("http://127.0.0.1:${server.address.port}/any", "{}") }
            assertEquals(HttpResult.Ok(""), result)
            assertEquals(listOf("Bearer b1"), seen)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun signOutClearsTheSessionRevokesTheRefreshTokenAndEmptiesTheCache() {
        val screen = Host.open()
        Host.signIn(screen, "ada")
        // Signs out only after the screen shows a refresh time.
        Host.await("the refresh") { Host.texts(screen.get()).any { it.startsWith("Last refresh:") } }
        val refresh = Host.app.auth.current()!!.refreshToken!!
        // A cached snapshot gives sign-out something to delete.
        WidgetCache.write(Host.app.filesDir, WidgetCache.Kind.PLANNING, WidgetCache.Snapshot(1L))
        Host.click(screen.get(), "sign-out")
        Host.await("signed out") { "Not signed in" in Host.texts(screen.get()) }
        assertNull(TokenStore(Host.app).load())
        // list()!! requires the widgets directory to still exist, and the directory must be empty.
        assertEquals(emptyList<String>(), File(Host.app.filesDir, "widgets").list()!!.toList())
        val renew = runBlocking {
            val body = JSONObject().put("refresh_token", refresh).toString()
            // Presents the old refresh token to the renew endpoint without a bearer. A 401 shows
            // that sign-out revoked the token.
            Host.app.plain.postJson("${Host.standIn.origin}/auth/native/renew", body, authenticated = false)
        }
        assertTrue(renew.toString(), renew is HttpResult.Unauthorised)
    }
}
