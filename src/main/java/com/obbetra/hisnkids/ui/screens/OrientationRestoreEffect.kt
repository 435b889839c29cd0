/*
 * When the screen's effect is disposed, clears any orientation lock and shows the system bars
 * again, using the insets controller tied to the host view.
 */
package com.obbetra.hisnkids.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * إرجاع الاتجاه والأشرطة عند مغادرة الشاشة.
 */
class OrientationRestoreEffect(
    private val activity: Activity?,
    private val hostView: View
) : DisposableEffectResult {
    override fun dispose() {
        if (activity != null) {
            // With a null activity nothing is restored.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            WindowCompat.getInsetsController(activity.window, hostView).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
