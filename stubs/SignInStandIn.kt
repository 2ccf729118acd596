/*
 * STAND-IN, not the real service: the Garretro sign-in server cannot be had here, so this small
 * in-memory server on 127.0.0.1 plays it for the tests and the start command. It does the native
 * sign-in's work for real: the browser step issues a one-time bridge, the exchange checks PKCE
 * S256, renewal rotates the refresh token, and revoke spends it. Nothing outlives the process.
 */
package ai.garretro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class SignInStandIn {

    private class Bridge(val handle: String, val challenge: String, val app: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val bridges = ConcurrentHashMap<String, Bridge>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): SignInStandIn {
        server.createContext("/auth/login") { login(it) }
        server.createContext("/auth/native/exchange") { exchange(it) }
        server.createContext("/auth/native/renew") { renew(it) }
        server.createContext("/auth/native/revoke") { revoke(it) }
        server.start()
        return this
    }

    /** The browser's step: asks whom to sign in as, then sends the browser back to the app. */
    private fun login(call: HttpExchange) {
        val query = (call.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val challenge = query["native_challenge"]
        val app = query["native_app"]
        val handle = query["handle"]
        when {
            challenge.isNullOrEmpty() || app.isNullOrEmpty() -> reply(call, 400, "native_challenge and native_app are required")
            handle.isNullOrBlank() -> {
                val form = "<form method=get action=/auth/login><input type=hidden name=native_challenge value=\"$challenge\">" +
                    "<input type=hidden name=native_app value=\"$app\">Handle <input name=handle> <button>Sign in</button></form>"
                call.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                send(call, 200, form)
            }
            else -> {
                val bridge = token()
                bridges[bridge] = Bridge(handle.trim(), challenge, app)
                call.responseHeaders.add("Location", "ai.garretro.$app://auth?bridge=$bridge")
                send(call, 302, "")
            }
        }
    }

    private fun exchange(call: HttpExchange) {
        val body = JSONObject(call.requestBody.bufferedReader().readText())
        val bridge = bridges.remove(body.optString("bridge"))
        val digest = MessageDigest.getInstance("SHA-256").digest(body.optString("verifier").toByteArray(Charsets.US_ASCII))
        when {
            bridge == null -> reply(call, 401, "unknown or spent bridge")
            bridge.app != body.optString("app") -> reply(call, 401, "bridge issued to another app")
            Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != bridge.challenge ->
                reply(call, 401, "verifier does not match the challenge")
            else -> issue(call, bridge.handle)
        }
    }

    private fun renew(call: HttpExchange) {
        val refresh = JSONObject(call.requestBody.bufferedReader().readText()).optString("refresh_token")
        val handle = refreshTokens.remove(refresh)
        if (handle == null) reply(call, 401, "unknown, spent or revoked refresh token") else issue(call, handle)
    }

    private fun revoke(call: HttpExchange) {
        val refresh = JSONObject(call.requestBody.bufferedReader().readText()).optString("refresh_token")
        send(call, 200, JSONObject().put("revoked", refreshTokens.remove(refresh) != null).toString())
    }

    private fun issue(call: HttpExchange, handle: String) {
        val refresh = token()
        refreshTokens[refresh] = handle
        val answer = JSONObject().put("handle", handle).put("bearer", token())
            .put("expires_in", BEARER_SECONDS).put("refresh_token", refresh)
        send(call, 200, answer.toString())
    }

    private fun reply(call: HttpExchange, status: Int, error: String) = send(call, status, JSONObject().put("error", error).toString())

    private fun send(call: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        call.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        call.responseBody.use { it.write(bytes) }
    }

    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })

    private companion object {
        const val BEARER_SECONDS = 900L
    }
}
