package com.obbetra.hisnkids.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette for the kids UI. Cards pick a colour deterministically from a key.
 */
object KidsPalette {
    val Coral = Color(0xFFFF6F61)
    val Sun = Color(0xFFFFC53D)
    val Grass = Color(0xFF4CD08B)
    val Sky = Color(0xFF4DA8FF)
    val Grape = Color(0xFFB57BFF)
    val Bubblegum = Color(0xFFFF8AD0)
    val Teal = Color(0xFF009688)

    /**
     * Teal is left out, and reordering or resizing this list changes the colour of every key.
     */
    val cards = listOf(Coral, Sun, Grass, Sky, Grape, Bubblegum)

    /** Stable colour for a key, derived from its hash code. */
    fun forKey(key: String): Color {
        // The mask clears the sign bit so negative hash codes still give a valid index: -1 becomes
        // 0x7fffffff, and 2147483647 % 6 = 1.
        val index = (key.hashCode() and 0x7fffffff) % cards.size
        return cards[index]
    }
}
