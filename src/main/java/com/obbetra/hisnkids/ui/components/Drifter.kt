package com.obbetra.hisnkids.ui.components

/**
 * One cloud (light theme) or star (dark theme) of KidsBackdrop: position as fractions of the
 * screen, size factor, horizontal speed and whole-number bob cycles per loop.
 */
data class Drifter(
    val x: Float,
    val y: Float,
    val size: Float,
    val speed: Float,
    val bob: Float
)
