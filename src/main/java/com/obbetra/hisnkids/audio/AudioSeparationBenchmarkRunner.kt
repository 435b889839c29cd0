/*
 * Measures the cost of running a SeparationModelCandidate and returns the results as
 * BenchmarkMetrics. The candidate goes through a fixed order: load, warmup, a timed loop of
 * processChunk calls on synthetic input, then release. Load and warmup are timed in wall-clock
 * milliseconds, and each chunk is timed with nanoTime. Memory is estimated as the change in used
 * heap between the start and the end of the run.
 */
package com.obbetra.hisnkids.audio

import kotlin.math.sin

class AudioSeparationBenchmarkRunner {

    fun runBenchmark(candidate: SeparationModelCandidate, iterations: Int = 30): BenchmarkMetrics {
        val runtime = Runtime.getRuntime()
        
        // Capture memory baseline
        System.gc()
        // Used heap is read after requesting a GC, so later garbage is less likely to inflate the
        // difference. System.gc is only a hint to the runtime.
        val memBeforeBytes = runtime.totalMemory() - runtime.freeMemory()
        
        // 1. Load cost
        val loadStart = System.currentTimeMillis()
        candidate.load()
        val modelLoadTimeMs = System.currentTimeMillis() - loadStart
        
        // 2. Warmup
        val warmupStart = System.currentTimeMillis()
        candidate.warmup()
        val warmupLatencyMs = System.currentTimeMillis() - warmupStart
        
        // 3. Process Loop
        val sampleCount = candidate.expectedInputSampleCount
        // Sample i is 0.5·sin(0.05·i), which keeps every value within ±0.5. Every iteration reuses
        // the same input and output buffers.
        val input = FloatArray(sampleCount) { i -> (sin(i * 0.05) * 0.5).toFloat() } // Synthetic sine waveform
        val output = FloatArray(sampleCount)
        
        val latencies = DoubleArray(iterations)
        // iterations must be at least 1, because the p95 index below calls coerceIn(0, iterations
        // - 1), and that needs a non-empty range.
        for (i in 0 until iterations) {
            val iterStart = System.nanoTime()
            candidate.processChunk(input, output)
            val iterEnd = System.nanoTime()
            // Kept in fractional milliseconds, so a 0.9 ms hop counts as 0.9, not 0.
            latencies[i] = (iterEnd - iterStart) / 1_000_000.0
        }
        
        // Capture memory peak
        val memAfterBytes = runtime.totalMemory() - runtime.freeMemory()
        // The heap difference is floored at zero because a collection during the loop can shrink
        // used heap. It is then converted to MiB.
        val peakMemMb = (memAfterBytes - memBeforeBytes).coerceAtLeast(0L) / (1024.0 * 1024.0)
        
        // 4. Calculate metrics
        latencies.sort()
        val avgLatencyMs = latencies.average()
        // With the default 30 iterations, 30 × 0.95 = 28.5 truncates to 28, which selects the 29th
        // of the 30 sorted latencies.
        val p95Index = (iterations * 0.95).toInt().coerceIn(0, iterations - 1)
        val p95LatencyMs = latencies[p95Index]
        val maxLatencyMs = latencies.last()
        
        // For example, 480 samples at 48000 Hz gives a 10 ms chunk. An average of 4 ms then yields
        // an RTF of 0.4, which counts as real-time capable. A zero-length chunk falls back to an
        // RTF of 1.0, which is not capable.
        val chunkDurationMs = (sampleCount.toDouble() / candidate.sampleRate) * 1000.0
        val rtf = if (chunkDurationMs > 0.0) avgLatencyMs / chunkDurationMs else 1.0
        val isRealTimeCapable = rtf <= 0.8 // RTF <= 0.8 is real-time safe
        
        // release is called after all timing, so teardown cost is not part of any metric.
        candidate.release()
        
        return BenchmarkMetrics(
            framework = candidate.framework,
            modelName = candidate.name,
            chunkDurationMs = chunkDurationMs,
            modelLoadTimeMs = modelLoadTimeMs,
            warmupLatencyMs = warmupLatencyMs,
            avgInferenceLatencyMs = avgLatencyMs,
            p95InferenceLatencyMs = p95LatencyMs,
            maxInferenceLatencyMs = maxLatencyMs,
            realTimeFactor = rtf,
            peakMemoryMb = peakMemMb,
            isRealTimeCapable = isRealTimeCapable
        )
    }
}
