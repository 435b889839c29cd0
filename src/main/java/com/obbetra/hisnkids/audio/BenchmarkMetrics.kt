package com.obbetra.hisnkids.audio

/**
 * Result of one [AudioSeparationBenchmarkRunner.runBenchmark] run.
 */
data class BenchmarkMetrics(
    val framework: InferenceFramework,
    val modelName: String,
    val chunkDurationMs: Double,
    val modelLoadTimeMs: Long,
    val warmupLatencyMs: Long,
    val avgInferenceLatencyMs: Double,
    val p95InferenceLatencyMs: Double,
    val maxInferenceLatencyMs: Double,
    val realTimeFactor: Double,
    val peakMemoryMb: Double,
    val isRealTimeCapable: Boolean
)
