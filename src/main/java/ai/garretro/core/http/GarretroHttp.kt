/*
 * Sends one JSON POST on the IO dispatcher and sorts the outcome into an HttpResult, so callers
 * branch on its cases rather than catching exceptions. The bearer supplier suspends and is called
 * before the switch to IO, and only for authenticated calls. A null supplier or a null token sends
 * no Authorization header.
 */
package ai.garretro.core.http

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * A small JSON transport. Built with a [bearer] supplier, it attaches `Authorization: Bearer`
 * to the requests made with `authenticated = true`.
 */
class GarretroHttp(
    private val userAgent: String,
    private val bearer: (suspend () -> String?)? = null,
) {
    suspend fun postJson(url: String, body: String, authenticated: Boolean = true): HttpResult {
        val token = if (authenticated) bearer?.invoke() else null
        return withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    // 15 s for the connect, and again for each read, so a silent host ends as
                    // Unreachable.
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("User-Agent", userAgent)
                    if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    val status = connection.responseCode
                    // Error statuses carry their body on errorStream, which may be null. The body
                    // is then empty text, as it is for a 204 with no content.
                    val stream = if (status < 400) connection.inputStream else connection.errorStream
                    val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                    when {
                        status in 200..299 -> HttpResult.Ok(text)
                        status == HttpURLConnection.HTTP_UNAUTHORIZED -> HttpResult.Unauthorised(text)
                        else -> HttpResult.Failed(status, text)
                    }
                } finally {
                    // Each call opens and releases its own connection, whatever the outcome.
                    connection.disconnect()
                }
            } catch (e: IOException) {
                // Refused connections, timeouts and malformed URLs all become Unreachable, with
                // the exception's message or, when it has none, its class name.
                HttpResult.Unreachable(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
    }
}
