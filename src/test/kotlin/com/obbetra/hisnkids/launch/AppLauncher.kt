package com.obbetra.hisnkids.launch

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import com.obbetra.hisnkids.MainActivity
import com.obbetra.hisnkids.PacedShadowAudioTrack
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Not a test: "runs" the app inside Robolectric for launch.seconds of wall time (fake clocks kept in
 *  lockstep with the wall clock), writes a screenshot each launch.shotEvery seconds and at the end,
 *  and prints "SCREENSHOT <abs path>". The Compose rule hosts MainActivity because it stops the
 *  backdrop's endless animations, which would otherwise keep Robolectric's looper busy for ever.
 *  Its name does not match Surefire's default includes, so `mvn test` skips it; scripts/start-app.sh
 *  runs it through LaunchMain. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [PacedShadowAudioTrack::class])
class AppLauncher {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        val seconds = System.getProperty("launch.seconds", "2").toDouble()
        val shotEvery = System.getProperty("launch.shotEvery", "0").toDouble()
        val out = File(System.getProperty("launch.out", "target/launch")).absoluteFile.apply { mkdirs() }
        val activity = compose.activity
        println("LAUNCH ${activity.javaClass.name}; running ${seconds}s")
        fun shot(name: String) {
            val png = File(out, name)
            val bmp = activity.window.decorView.drawToBitmap()
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREENSHOT ${png.path} ${bmp.width}x${bmp.height}")
        }
        compose.mainClock.autoAdvance = false
        val main = shadowOf(Looper.getMainLooper())
        var last = System.nanoTime(); val end = last + (seconds * 1e9).toLong()
        var nextShot = if (shotEvery > 0) last + (shotEvery * 1e9).toLong() else Long.MAX_VALUE; var n = 0
        while (System.nanoTime() < end) {
            Thread.sleep(16)
            val now = System.nanoTime()
            val step = Duration.ofNanos(now - last); last = now
            main.idleFor(step)                                   // fake clock follows wall clock
            compose.mainClock.advanceTimeBy(step.toMillis())
            if (now >= nextShot) { shot("screen-%03d.png".format(++n)); nextShot += (shotEvery * 1e9).toLong() }
        }
        shot("screen.png")
    }
}
