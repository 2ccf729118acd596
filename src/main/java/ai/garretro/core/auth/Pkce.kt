/*
 * Makes an S256 PKCE pair. 32 random bytes become the verifier, and the SHA-256 of the verifier's
 * ASCII text becomes the challenge, both in unpadded base64url.
 */
package ai.garretro.core.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** A PKCE pair (RFC 7636, S256): the secret verifier and the challenge that goes in the URL. */
class Pkce private constructor(val verifier: String, val challenge: String) {

    companion object {
        fun create(): Pkce {
            // 32 bytes encode to 43 unpadded base64url characters (ceil(32 × 4 / 3)); the 32-byte
            // digest gives the same 43.
            val random = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val verifier = base64Url(random)
            val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
            return Pkce(verifier, challenge)
        }

        private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
