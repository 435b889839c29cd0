package com.obbetra.hisnkids.kids.security

/**
 * A derived PIN hash with the salt and iteration count needed to check it again.
 */
data class PinHashResult(
    val hashBase64: String,
    val saltBase64: String,
    val iterations: Int,
    val algorithm: String
)
