/*
 * On dispose, pauses the player, then stops its ExoPlayer and clears its media items so nothing
 * keeps playing after the screen leaves.
 */
package com.obbetra.hisnkids.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.obbetra.hisnkids.playback.HisnPlayer

/**
 * تحرير محرك التشغيل عند مغادرة الشاشة.
 */
class PlayerReleaseEffect(private val player: HisnPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.pause()
        player.exoPlayer.stop()
        player.exoPlayer.clearMediaItems()
    }
}
