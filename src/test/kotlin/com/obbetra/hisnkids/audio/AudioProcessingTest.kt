/*
 * Drives HisnAudioProcessor through media3's configure, flush, queueInput and getOutput cycle on
 * synthetic sine waves at 16 kHz mono 16-bit, and checks the DTLN engine, its window buffer, FFT,
 * WAV and format helpers directly. DTLN cases load two ONNX models from the app's assets; waits
 * for priming or failure go through TestSupport.waitFor, whose condition feeds another chunk on
 * each pass while the main looper advances.
 */
package com.obbetra.hisnkids.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.test.core.app.ApplicationProvider
import com.obbetra.hisnkids.HisnApp
import com.obbetra.hisnkids.TestSupport
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** HisnAudioProcessor's modes and the audio package's public calls, on input made here. */
@RunWith(RobolectricTestRunner::class)
class AudioProcessingTest {
    /**
     * Each test gets a new Application, so the singletons are cleared for the next test's HisnApp
     * to rebuild.
     */
    @After fun tearDown() = TestSupport.resetAppSingletons()

    private fun models(): DtlnAudioSeparationEngine {
        val assets = ApplicationProvider.getApplicationContext<HisnApp>().assets
        return DtlnAudioSeparationEngine(
            assets.open("models/dtln/model_1.onnx").use { it.readBytes() },
            assets.open("models/dtln/model_2.onnx").use { it.readBytes() }
        )
    }

    /**
     * n samples at rate; the default amplitude 0.4 stays clear of 16-bit clipping.
     */
    private fun sine(freq: Double, n: Int, rate: Int = 16000, amp: Double = 0.4) =
        FloatArray(n) { (amp * sin(2 * PI * freq * it / rate)).toFloat() }

    /**
     * Scales to 16-bit little-endian with truncation: 0.4 becomes 13106 and 0.5 becomes 16383.
     */
    private fun pcm(samples: FloatArray): ByteArray = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        .apply { samples.forEach { putShort((it * 32767).toInt().toShort()) } }.array()

    private fun shorts(buffer: ByteBuffer): ShortArray {
        val b = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(b.remaining()).also { b.get(it) }
    }

    /**
     * media3 requires configure, then flush, before input; the format is 16 kHz mono 16-bit PCM.
     */
    private fun processor(engine: DtlnAudioSeparationEngine?) = HisnAudioProcessor(engine).apply {
        configure(AudioProcessor.AudioFormat(16000, 1, C.ENCODING_PCM_16BIT))
        flush()
    }

    /**
     * One queueInput, then whatever output the processor has ready, as shorts.
     */
    private fun HisnAudioProcessor.run(bytes: ByteArray): ShortArray {
        queueInput(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN))
        return shorts(output)
    }

    /**
     * 320 samples are 20 ms at 16 kHz; three runs give 960 frames. TEST_GAIN expects halving
     * truncated toward zero.
     */
    @Test fun plainModesPassHalveOrSilence() {
        val p = processor(null)
        val input = pcm(sine(440.0, 320))
        val original = ShortArray(320).also { ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        p.mode = AudioProcessingMode.ORIGINAL
        assertArrayEquals(original, p.run(input))
        p.mode = AudioProcessingMode.TEST_GAIN
        assertArrayEquals(ShortArray(320) { (original[it] * 0.5f).toInt().toShort() }, p.run(input))
        p.mode = AudioProcessingMode.MUTE
        assertArrayEquals(ShortArray(320), p.run(input))
        assertEquals(AudioPreparationState.READY, p.preparationState.value)
        val d = p.diagnostics.value
        assertEquals(16000, d.sampleRateHz)
        assertEquals(960L, d.totalFramesProcessed)
        assertEquals(AudioProcessingMode.MUTE, d.currentMode)
        // A 3 ms simulated delay must show as at least 3,000 µs of execution time.
        p.simulatedDelayMs = 3
        p.run(input)
        assertEquals(3L, p.diagnostics.value.simulatedDelayMs)
        assertTrue(p.diagnostics.value.lastExecutionTimeUs >= 3_000)
    }

    /**
     * A loaded engine still starts in PREPARING; output stays zero until priming completes.
     */
    @Test fun reduceMusicPrimesThenPlaysDtlnOutput() {
        val engine = models().apply { load() }
        val p = processor(engine)
        assertEquals(AudioPreparationState.PREPARING, p.preparationState.value)
        val chunk = pcm(sine(220.0, 320)) // 20 ms
        val silentWhilePriming = p.run(chunk)
        assertTrue(silentWhilePriming.all { it.toInt() == 0 })
        var out = ShortArray(0)
        // Each pass feeds another chunk, and the last output before READY is kept.
        TestSupport.waitFor(5_000, "DTLN primed") { out = p.run(chunk); p.preparationState.value == AudioPreparationState.READY }
        repeat(5) { out = p.run(chunk) }
        // Audible means some sample above 1000, and none may hit the clipping limit.
        assertTrue("DTLN output is audible", out.any { abs(it.toInt()) > 1000 })
        assertTrue(out.all { abs(it.toInt()) < 32767 })
        // A seek flushes the processor: audio processed before it is dropped and priming starts over.
        p.flush()
        assertTrue(p.run(chunk).all { it.toInt() == 0 })
        assertEquals(AudioPreparationState.PREPARING, p.preparationState.value)
        p.reset()
    }

    /**
     * An engine built without model bytes must reach FAILED and then output silence in the
     * processing mode, while ORIGINAL still passes audio through.
     */
    @Test fun failingEngineGivesSilenceNotRawAudio() {
        val p = processor(DtlnAudioSeparationEngine())
        val chunk = pcm(sine(220.0, 320))
        TestSupport.waitFor(5_000, "fail-safe") { p.run(chunk); p.preparationState.value == AudioPreparationState.FAILED }
        assertTrue(p.run(chunk).all { it.toInt() == 0 })
        p.mode = AudioProcessingMode.ORIGINAL
        assertFalse(p.run(chunk).all { it.toInt() == 0 })
    }

    @Test fun aFailureAfterPrimingKeepsNoQueueAndResetStopsTheWorker() {
        val engine = models().apply { load() }
        val p = processor(engine)
        val chunk = pcm(sine(220.0, 320))
        TestSupport.waitFor(5_000, "DTLN primed") { p.run(chunk); p.preparationState.value == AudioPreparationState.READY }
        // Two releases with runs between them: the first is retried by reloading, the second
        // leaves the processor FAILED.
        repeat(2) { engine.release(); repeat(3) { p.run(chunk); Thread.sleep(20) } } // the reload, then FAILED
        assertEquals(AudioPreparationState.FAILED, p.preparationState.value)
        engine.load()
        // Reloading the engine does not revive a FAILED processor: 100 further runs stay silent.
        repeat(100) { assertTrue(p.run(chunk).all { it.toInt() == 0 }); Thread.sleep(2) }
        fun field(name: String) = HisnAudioProcessor::class.java.getDeclaredField(name).apply { isAccessible = true }.get(p)
        // 8,000 bytes is 4,000 samples, 250 ms of this 16 kHz mono 16-bit output.
        assertTrue("processed audio piles up unplayed", (field("outputQueuedBytes") as java.util.concurrent.atomic.AtomicInteger).get() < 8_000)
        p.reset()
        // reset must cancel the background worker.
        assertFalse((field("workerJob") as kotlinx.coroutines.Job).isActive)
    }

    /**
     * One second of input; gain compares the middle half second of output with input 384 samples
     * (24 ms) earlier, the lag that aligns the two.
     */
    @Test fun processFullTrackKeepsTheVoiceBandAndReducesHigherTones() {
        val engine = models()
        val n = 16000
        fun gain(freq: Double): Double {
            val input = sine(freq, n)
            val out = engine.processFullTrack(input)
            val range = 4000 until 12000
            return range.sumOf { abs(out[it].toDouble()) } / range.sumOf { abs(input[it - 384].toDouble()) }
        }
        // 200 Hz passes near unity, 2000 Hz drops to about a quarter, and silence stays silent.
        assertEquals(1.0, gain(200.0), 0.1)
        assertEquals(0.25, gain(2000.0), 0.06)
        assertTrue(engine.processFullTrack(FloatArray(500)).all { it == 0f })
    }

    /**
     * 8 ms chunks are 128 samples at 16 kHz, so the real-time factor is average latency divided by
     * 8.
     */
    @Test fun benchmarkMeasuresTheDtlnModels() {
        val m = AudioSeparationBenchmarkRunner().runBenchmark(models(), iterations = 20)
        assertEquals("DTLN-ONNX-Mobile", m.modelName)
        assertEquals(InferenceFramework.ONNX_RUNTIME, m.framework)
        assertEquals(8.0, m.chunkDurationMs, 1e-9)
        assertEquals(m.avgInferenceLatencyMs / 8.0, m.realTimeFactor, 1e-9)
        assertTrue(m.p95InferenceLatencyMs <= m.maxInferenceLatencyMs)
        // Latencies must not be rounded to whole milliseconds.
        assertTrue("latencies keep their fraction of a millisecond", m.p95InferenceLatencyMs % 1.0 != 0.0)
    }

    /**
     * One second of 100 Hz stereo at 44.1 kHz, both channels equal, so the mono mix keeps peak 0.5
     * and about 16,000 samples.
     */
    @Test fun wavUtilResamplesToMonoAndWritesAHeader() {
        val stereo = ByteBuffer.allocate(44100 * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(44100) { i -> val s = (0.5 * sin(2 * PI * 100 * i / 44100) * 32767).toInt().toShort(); stereo.putShort(s).putShort(s) }
        val mono = WavAudioUtil.resampleTo16kMono(stereo.array(), 44100, 2)
        assertEquals(16000.0, mono.size.toDouble(), 2.0)
        assertEquals(0.5, mono.maxOf { abs(it) }.toDouble(), 0.02)
        val file = File(ApplicationProvider.getApplicationContext<HisnApp>().cacheDir, "out.wav")
        WavAudioUtil.writeWavFile(file, mono)
        val bytes = file.readBytes()
        // 44-byte header plus 2 bytes per sample; bytes 24 to 27 are the WAV sample-rate field.
        assertEquals(44 + mono.size * 2, bytes.size)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals(16000, ByteBuffer.wrap(bytes, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int)
    }

    /**
     * With a 256-frame window and 128-frame hop, 2048 frames give (2048 − 256) / 128 + 1 = 15
     * windows.
     */
    @Test fun inferenceBufferOverlapAddsWindowsBackToTheInput() {
        val buf = AudioInferenceBuffer(sampleRate = 16000, channelCount = 1, windowSizeFrames = 256, hopSizeFrames = 128)
        val input = pcm(sine(300.0, 2048))
        assertEquals(2048, buf.pushInput(ByteBuffer.wrap(input)))
        val window = FloatArray(256)
        val out = ByteBuffer.allocate(4096)
        while (buf.extractInferenceWindow(window)) {
            buf.submitProcessedWindow(window)
            buf.pullOutput(out, 256)
        }
        out.flip()
        val produced = shorts(out)
        val original = shorts(ByteBuffer.wrap(input))
        assertEquals(15L, buf.totalChunksInferred)
        // Past the first window, the windowed frames sum back to the input.
        for (i in 256 until produced.size) assertEquals(original[i].toFloat(), produced[i].toFloat(), 40f)
        // 8 ms is 128 frames at 16 kHz, one hop.
        assertEquals(8f, buf.algorithmicLatencyMs, 1e-3f)

        // More than the ring holds (eight windows) before the next read: the newest frames are read.
        val ring = AudioInferenceBuffer(sampleRate = 16000, channelCount = 1, windowSizeFrames = 256, hopSizeFrames = 128)
        ring.pushInput(ByteBuffer.wrap(ByteArray(2048 * 2)))
        assertTrue(ring.extractInferenceWindow(window))
        // After one window of silence is read, 2048 frames of 0.5 (16383) arrive; the next window
        // must come from them.
        ring.pushInput(ByteBuffer.wrap(pcm(FloatArray(2048) { 0.5f })))
        assertTrue(ring.extractInferenceWindow(window))
        assertEquals(0.5f, window[128], 0.01f)
    }

    /**
     * 512 points give 257 bins of 31.25 Hz, so 1000 Hz peaks at bin 32, and the inverse must
     * restore the input within 1e-4.
     */
    @Test fun fftRoundTripAndDefaultEngineAndFormatAdapter() {
        val fft = FastFourierTransform(512)
        val x = sine(1000.0, 512)
        val re = FloatArray(257); val im = FloatArray(257); val mag = FloatArray(257); val back = FloatArray(512)
        fft.rfft(x, re, im, mag)
        assertEquals(32, mag.indices.maxByOrNull { mag[it] })
        fft.irfft(re, im, back)
        for (i in x.indices) assertEquals(x[i], back[i], 1e-4f)

        val engine = DefaultAudioSeparationEngine()
        val out = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        val res = engine.process(AudioProcessingMode.TEST_GAIN, ByteBuffer.wrap(pcm(floatArrayOf(0.5f, -0.5f, 0.25f, 0f))), out)
        assertEquals(AudioProcessResult(AudioProcessStatus.Success, 8), res)
        out.flip()
        // 16383 and 8191 halve to 8191 and 4095 after truncation; four samples write 8 bytes.
        assertArrayEquals(shortArrayOf(8191, -8191, 4095, 0), shorts(out))
        assertTrue(engine.process(AudioProcessingMode.REDUCE_MUSIC, ByteBuffer.allocate(4), ByteBuffer.allocate(4)).status is AudioProcessStatus.NotReady)
        assertFalse(engine.canProcess(AudioProcessingMode.VOICE_ONLY))

        // 4800 stereo frames at 48 kHz are 100 ms: about 1600 mono samples at 16 kHz, then about
        // 19,200 bytes back, with 64 bytes of spare room.
        val adapter = AudioFormatAdapter(48000, 2, 16000, 1)
        val stereo = ByteBuffer.allocate(4800 * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(4800) { stereo.putShort(8000).putShort(8000) }
        stereo.flip()
        val mono16k = adapter.adaptInputAllTo16kMono(stereo)
        assertEquals(1600.0, mono16k.size.toDouble(), 2.0)
        val back48k = ByteBuffer.allocate(4800 * 4 + 64).order(ByteOrder.LITTLE_ENDIAN)
        val written = adapter.adaptOutputFrom16kMono(mono16k, mono16k.size, back48k)
        assertEquals(4800.0 * 4, written.toDouble(), 16.0)
    }
}
