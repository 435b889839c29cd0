package com.obbetra.hisnkids

import android.os.Looper
import com.obbetra.hisnkids.data.KidsDatabase
import com.obbetra.hisnkids.kids.manager.KidsModeManager
import com.obbetra.hisnkids.standin.PlatformStandIn
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Helpers shared by the Robolectric tests. */
object TestSupport {
    private var standIn: PlatformStandIn? = null

    /**
     * The platform stand-in, started once per test JVM on a free port, with the app's settings
     * pointing at it (platform URL and a Data API key).
     */
    fun platform(): PlatformStandIn = standIn ?: PlatformStandIn.start(0).also {
        standIn = it
        System.setProperty("hisn.platform.url", it.url())
        System.setProperty("hisn.youtube.apiKey", "test-key")
    }

    /**
     * Robolectric keeps one class loader for many tests, but gives each test a new Application
     * and data folder: drop the process-wide singletons so the next HisnApp builds them anew.
     */
    fun resetAppSingletons() {
        for (cls in listOf(KidsDatabase::class.java, KidsModeManager::class.java)) {
            cls.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Waits in wall time, running the main looper with its clock in step, until [condition] holds. */
    fun waitFor(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.nanoTime()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
        }
    }
}
