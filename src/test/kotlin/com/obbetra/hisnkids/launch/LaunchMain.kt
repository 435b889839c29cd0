@file:JvmName("LaunchMain")
package com.obbetra.hisnkids.launch

import org.junit.runner.JUnitCore
import org.junit.runner.Request
import kotlin.system.exitProcess

/** Plain main() that runs a @RunWith(RobolectricTestRunner) class through JUnitCore.
 *  args: key=value pairs become system properties (launch.seconds=5 launch.out=/tmp/shots);
 *  class=<fqcn> picks another class (default AppLauncher), method=<name> one test method.
 *  Calls exitProcess unless launch.exit=false (use that under exec:java, which runs in Maven's JVM). */
fun main(args: Array<String>) {
    args.filter { '=' in it }.forEach { val (k, v) = it.split('=', limit = 2); System.setProperty(k, v) }
    System.setProperty("robolectric.usePreinstrumentedJars", System.getProperty("robolectric.usePreinstrumentedJars") ?: "false")
    val cls = Class.forName(System.getProperty("class", AppLauncher::class.java.name))
    val t0 = System.nanoTime()
    val method = System.getProperty("method")
    // Run JUnit on a daemon thread: threads it creates (Robolectric's "SDK 35 Main Thread" executor, ExoPlayer
    // HandlerThreads, ...) inherit daemon=true, so nothing keeps the JVM (or exec:java's thread-join) alive after main.
    var res: org.junit.runner.Result? = null
    val runner = Thread({ res = JUnitCore().run(if (method != null) Request.method(cls, method) else Request.aClass(cls)) }, "launch-junit")
    runner.isDaemon = true
    runner.start(); runner.join()
    val result = res!!
    result.failures.forEach { System.err.println("FAILED ${it.testHeader}: ${it.trace}") }
    println("LaunchMain: ${result.runCount} run, ${result.failureCount} failed, ${(System.nanoTime() - t0) / 1_000_000} ms")
    val code = if (result.wasSuccessful()) 0 else 1
    if (System.getProperty("launch.exit", "true") == "true") exitProcess(code)
    if (code != 0) throw IllegalStateException("launch failed")
}
