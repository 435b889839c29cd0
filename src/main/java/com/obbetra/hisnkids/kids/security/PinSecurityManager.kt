package com.obbetra.hisnkids.kids.security

import com.obbetra.hisnkids.kids.model.ParentSettings

/**
 * Hashes and checks the parent PIN. Only the hash, salt and iteration count are stored.
 */
interface PinSecurityManager {
    fun hashPin(pin: String, iterations: Int = ParentSettings.DEFAULT_PBKDF2_ITERATIONS): PinHashResult

    fun verifyPin(pin: String, hashBase64: String, saltBase64: String, iterations: Int): Boolean

    companion object {
        fun getDefault(): PinSecurityManager = Pbkdf2PinSecurityManager()
    }
}
