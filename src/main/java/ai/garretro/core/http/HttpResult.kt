/*
 * Four cases make a `when` over a result exhaustive. A 401 is kept apart from other failing
 * statuses.
 */
package ai.garretro.core.http

/** The outcome of one request: a 2xx answer, a 401, any other status, or no answer at all. */
sealed class HttpResult {
    data class Ok(val body: String) : HttpResult()

    data class Unauthorised(val body: String) : HttpResult()

    data class Failed(val status: Int, val body: String) : HttpResult()

    data class Unreachable(val reason: String) : HttpResult()
}
