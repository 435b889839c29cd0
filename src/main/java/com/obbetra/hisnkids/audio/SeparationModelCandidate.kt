package com.obbetra.hisnkids.audio

/**
 * A model that [AudioSeparationBenchmarkRunner] can load, warm up and run on float chunks.
 */
interface SeparationModelCandidate {
    val name: String
    val framework: InferenceFramework
    /** Samples per [processChunk] call. */
    val expectedInputSampleCount: Int
    val sampleRate: Int

    fun load()
    fun warmup()
    fun processChunk(inputAudio: FloatArray, outputAudio: FloatArray)
    fun reset()
    fun release()
}
