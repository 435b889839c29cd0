/*
 * Hashes and checks PINs with PBKDF2-HMAC-SHA256. hashPin draws a fresh 16-byte random salt,
 * derives a 256-bit key, and returns the key and salt as Base64 together with the iteration count
 * and algorithm name. verifyPin re-derives the key from the stored salt and count and compares the
 * bytes. Both paths go through deriveKey, so the stored iteration count must be passed back
 * unchanged.
 */
package com.obbetra.hisnkids.kids.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class Pbkdf2PinSecurityManager : PinSecurityManager {
    private val secureRandom = SecureRandom()

    override fun hashPin(pin: String, iterations: Int): PinHashResult {
        val salt = ByteArray(SALT_LENGTH_BYTES)
        secureRandom.nextBytes(salt)

        val hashBytes = deriveKey(pin, salt, iterations)
        val hashBase64 = Base64.getEncoder().encodeToString(hashBytes)
        val saltBase64 = Base64.getEncoder().encodeToString(salt)

        return PinHashResult(hashBase64, saltBase64, iterations, ALGORITHM)
    }

    override fun verifyPin(pin: String, hashBase64: String, saltBase64: String, iterations: Int): Boolean {
        return try {
            val salt = Base64.getDecoder().decode(saltBase64)
            val expectedHash = Base64.getDecoder().decode(hashBase64)
            val actualHash = deriveKey(pin, salt, iterations)
            MessageDigest.isEqual(actualHash, expectedHash)
        } catch (_: Exception) {
            // Malformed Base64 or a count that PBEKeySpec rejects throws here, and that is
            // reported as a mismatch rather than an error.
            false
        }
    }

    private fun deriveKey(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, KEY_LENGTH_BITS)
        val factory = SecretKeyFactory.getInstance(ALGORITHM)
        return factory.generateSecret(spec).encoded
    }

    companion object {
        const val ALGORITHM = "PBKDF2WithHmacSHA256"
        const val SALT_LENGTH_BYTES = 16
        const val KEY_LENGTH_BITS = 256
    }
}
