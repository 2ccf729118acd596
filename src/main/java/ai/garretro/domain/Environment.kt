/*
 * Maps an environment name to its sign-in origin. The garretro.authOrigin property overrides that
 * origin, and of() reads it on each call.
 */
package ai.garretro.domain

/**
 * A named deployment of the Garretro services and the origin that serves its sign-in.
 *
 * The JVM system property [AUTH_ORIGIN_PROPERTY] points [authOrigin] elsewhere, such as a
 * stand-in sign-in server on this machine for runs and tests.
 */
class Environment private constructor(val authOrigin: String) {

    companion object {
        const val AUTH_ORIGIN_PROPERTY = "garretro.authOrigin"

        private val AUTH_ORIGINS = mapOf("beta" to "https://beta.garretro.ai")

        fun of(name: String): Environment {
            // Only "beta" is known. Any other name throws IllegalArgumentException, even when the
            // property is set.
            val origin = requireNotNull(AUTH_ORIGINS[name]) { "unknown environment: $name" }
            return Environment(System.getProperty(AUTH_ORIGIN_PROPERTY) ?: origin)
        }
    }
}
