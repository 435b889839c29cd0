package com.obbetra.hisnkids.audio

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import com.obbetra.hisnkids.util.AppLog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * In REDUCE_MUSIC and VOICE_ONLY, input goes to a background worker that runs DTLN on 16 kHz mono
 * hops and queues the result in the host format. queueInput plays that queue and outputs silence
 * while priming or after a failure.
 */
class HisnAudioProcessor(
    var dtlnEngine: DtlnAudioSeparationEngine? = null
) : BaseAudioProcessor() {

    private val TAG = "HisnAudioProcessor"

    // Optional tap that receives a read-only view of every input buffer.
    @Volatile var pcmCaptureSink: ((ByteBuffer) -> Unit)? = null

    @Volatile
    var mode: AudioProcessingMode = AudioProcessingMode.REDUCE_MUSIC
        set(value) {
            field = value
            updateDiagnostics { copy(currentMode = value) }

            val isDtlnMode = value == AudioProcessingMode.REDUCE_MUSIC || value == AudioProcessingMode.VOICE_ONLY
            if (!isDtlnMode) {
                // For modes like ORIGINAL, MUTE, TEST_GAIN which don't use DTLN queue priming,
                // mark as READY immediately to avoid blocking.
                if (_preparationState.value == AudioPreparationState.PREPARING) {
                    _preparationState.value = AudioPreparationState.READY
                }
            } else if (!isPrimed && _preparationState.value == AudioPreparationState.READY) {
                // If switching back to DTLN mode before priming, restart the priming timer.
                primingStartNs = 0L
                // Zeroing the start time makes the 3 s timeout count from the next DTLN input, not
                // from the earlier start.
                _preparationState.value = AudioPreparationState.PREPARING
            }
        }

    private val _preparationState = MutableStateFlow(AudioPreparationState.IDLE)
    val preparationState: StateFlow<AudioPreparationState> = _preparationState.asStateFlow()

    private val _diagnostics = MutableStateFlow(PcmDiagnostics())
    val diagnostics: StateFlow<PcmDiagnostics> = _diagnostics.asStateFlow()

    private var formatAdapter: AudioFormatAdapter? = null

    /**
     * These queues move copied byte arrays from the audio thread to the worker and back. The
     * worker and the audio thread each own only the arrays they have polled.
     */
    private val inputByteQueue = ConcurrentLinkedQueue<ByteArray>()
    private val outputByteQueue = ConcurrentLinkedQueue<ByteArray>()
    private val outputQueuedBytes = AtomicInteger(0)

    private var workerJob: Job? = null
    /**
     * The worker runs off the audio thread. SupervisorJob keeps one failed worker from cancelling
     * the scope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    @Volatile private var isPrimed = false

    // Leftover bytes from a partially-consumed output chunk — avoids allocating a
    // sub-array copy for every queueInput call.
    private var drainChunk: ByteArray? = null
    private var drainOffset = 0

    /**
     * Example: 44100 Hz × 2 channels × 2 bytes × 150 / 1000 = 26460 bytes, so this starting value
     * matches 44.1 kHz stereo until onConfigure recomputes it.
     */
    private var primingThresholdBytes = 26460 // Will be recalculated when configure() is called
    private val primingTimeoutNs = 3_000_000_000L // 3s
    private var primingStartNs = 0L
    private var retryCount = 0

    // Running totals behind the diagnostics; onReset zeroes them.
    private var totalFramesProcessed = 0L
    private var totalBytesProcessed = 0L
    private var totalExecutionTimeNs = 0L
    private var totalExecutionCount = 0L
    private var maxExecutionTimeUs = 0L

    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Only 16-bit PCM is accepted, because every conversion here reads and writes 2-byte
        // little-endian samples.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }

        updateDiagnostics { copy(
            sampleRateHz = inputAudioFormat.sampleRate,
            channelCount = inputAudioFormat.channelCount,
            encoding = inputAudioFormat.encoding,
            encodingName = "PCM_16BIT"
        ) }

        formatAdapter = AudioFormatAdapter(
            inputAudioFormat.sampleRate,
            inputAudioFormat.channelCount,
            16000,
            1
        )

        // Update priming threshold: ~150ms of buffered output in the input format
        primingThresholdBytes = (inputAudioFormat.sampleRate * inputAudioFormat.channelCount * 2 * 150) / 1000
        AppLog.i(TAG, "configure: ${inputAudioFormat.sampleRate}Hz x${inputAudioFormat.channelCount}ch, engine=${if (dtlnEngine == null) "MISSING" else "ok"}, mode=$mode")

        // The queues are cleared before the new worker starts, so it never sees bytes in the
        // previous format.
        resetQueues()
        startBackgroundWorker()

        // The output format equals the input format; conversion to the model's
        // 16 kHz mono format happens internally.
        return inputAudioFormat
    }

    private fun resetQueues(prepare: Boolean = true) {
        inputByteQueue.clear()
        outputByteQueue.clear()
        outputQueuedBytes.set(0)
        isPrimed = false
        drainChunk = null
        drainOffset = 0
        primingStartNs = 0L
        retryCount = 0
        formatAdapter?.reset()
        // IDLE when reset without preparing; PREPARING until the worker has primed
        // the output queue.
        _preparationState.value = if (prepare) AudioPreparationState.PREPARING else AudioPreparationState.IDLE
    }

    private fun startBackgroundWorker() {
        // Cancelling first keeps a single consumer on inputByteQueue. The accumulator is local to
        // the job, so leftover samples are dropped on restart.
        workerJob?.cancel()
        workerJob = coroutineScope.launch {
            // 128 samples at 16 kHz is 8 ms of audio, which is the per-hop budget printed in the
            // log below.
            val modelLength = 128

            val tempSampleBufIn = FloatArray(modelLength)
            val tempSampleBufOut = FloatArray(modelLength)

            // Start with 64 hops of accumulation capacity; grows if accumulation exceeds it,
            // so a long dequeue stall can never throw out-of-bounds.
            var tempFloats16kMono = FloatArray(modelLength * 64)
            var tempFloats16kMonoCount = 0

            var totalInferenceNs = 0L
            var inferenceCount = 0L
            var lastLogTime = System.currentTimeMillis()

            while (isActive) {
                // Snapshot the engine and adapter; either may be replaced while the worker runs.
                val dtlnEngineLocal = dtlnEngine
                val formatAdapterLocal = formatAdapter
                // While the engine or adapter is null, input keeps queuing and the priming timeout
                // in queueInput eventually sets FAILED.
                if (dtlnEngineLocal == null || formatAdapterLocal == null || inputByteQueue.isEmpty()) {
                    delay(2)
                    continue
                }

                // A null result means the queue was emptied after the isEmpty check, for example
                // by resetQueues on another thread.
                val byteChunk = inputByteQueue.poll() ?: continue
                try {
                    // 1. Convert host bytes -> 16kHz mono float array (streaming)
                    val byteBuffer = ByteBuffer.wrap(byteChunk).order(ByteOrder.LITTLE_ENDIAN)
                    val f16k = formatAdapterLocal.adaptInputAllTo16kMono(byteBuffer)

                    // 2. Append converted float block to accumulator, growing if needed
                    if (tempFloats16kMonoCount + f16k.size > tempFloats16kMono.size) {
                        // Example: capacity 8192, count 8100, new block 200 gives max(16384, 8300)
                        // = 16384.
                        val newAccum = FloatArray(maxOf(tempFloats16kMono.size * 2, tempFloats16kMonoCount + f16k.size))
                        tempFloats16kMono.copyInto(newAccum)
                        tempFloats16kMono = newAccum
                    }
                    f16k.copyInto(tempFloats16kMono, tempFloats16kMonoCount)
                    tempFloats16kMonoCount += f16k.size

                    var sampleOffset = 0
                    // 3. Process in 128-sample blocks until we have fewer than 128 remaining
                    while (tempFloats16kMonoCount - sampleOffset >= modelLength && isActive) {
                        tempFloats16kMono.copyInto(tempSampleBufIn, 0, sampleOffset, sampleOffset + modelLength)
                        val executionStartNs = System.nanoTime()
                        dtlnEngineLocal.processHop(tempSampleBufIn, tempSampleBufOut)
                        totalInferenceNs += System.nanoTime() - executionStartNs
                        inferenceCount++

                        val nowMs = System.currentTimeMillis()
                        if (nowMs - lastLogTime >= 5_000 && inferenceCount > 0) {
                            val avgMs = totalInferenceNs / inferenceCount / 1_000_000.0
                            AppLog.i(TAG, "DTLN avg %.2f ms/hop (budget 8.0), inQueue=${inputByteQueue.size}, outBytes=${outputQueuedBytes.get()}, primed=$isPrimed".format(avgMs))
                            totalInferenceNs = 0L
                            inferenceCount = 0L
                            lastLogTime = nowMs
                        }

                        sampleOffset += modelLength

                        // 4. Convert output floats back to the host byte format
                        val channelCount = formatAdapterLocal.sourceChannelCount
                        // Worst-case room for resampling modelLength samples back to the host rate and channels.
                        val maxBytesOut = modelLength * 4 * channelCount * 2
                        val outPcmBuffer = ByteBuffer.allocate(maxBytesOut).order(ByteOrder.LITTLE_ENDIAN)

                        val bytesWritten = formatAdapterLocal.adaptOutputFrom16kMono(tempSampleBufOut, modelLength, outPcmBuffer)
                        if (bytesWritten > 0) {
                            val outBytes = ByteArray(bytesWritten)
                            outPcmBuffer.flip()
                            outPcmBuffer.get(outBytes)
                            outputByteQueue.offer(outBytes)
                            val totalQueued = outputQueuedBytes.addAndGet(bytesWritten)

                            // Check priming status
                            if (!isPrimed && totalQueued >= primingThresholdBytes) {
                                isPrimed = true
                                _preparationState.value = AudioPreparationState.READY
                                AppLog.i(TAG, "DTLN audio pipeline primed successfully ($totalQueued bytes buffered)")
                            }
                        }
                    }

                    // Shift the unprocessed leftover samples to the front of the accumulator
                    if (sampleOffset > 0) {
                        // Example: count 300 and offset 256 move 44 samples to the front.
                        val leftOverSize = tempFloats16kMonoCount - sampleOffset
                        tempFloats16kMono.copyInto(tempFloats16kMono, 0, sampleOffset, tempFloats16kMonoCount)
                        tempFloats16kMonoCount = leftOverSize
                    }
                } catch (t: Throwable) {
                    // Catch any native or allocation errors.
                    AppLog.e(TAG, "Error during DTLN background audio inference", t)

                    // Only one reload is tried per reset, and the chunk that failed is dropped. A
                    // successful reload leaves the state unchanged. Any later failure sets FAILED,
                    // and the loop keeps draining input.
                    if (retryCount == 0) {
                        retryCount++
                        AppLog.w(TAG, "Attempting one-time DTLN engine re-initialization...")
                        try {
                            dtlnEngineLocal.load()
                        } catch (e: Throwable) {
                            AppLog.e(TAG, "DTLN re-initialization failed", e)
                            _preparationState.value = AudioPreparationState.FAILED
                        }
                    } else {
                        AppLog.e(TAG, "DTLN failure persistent. Enforcing fail-safe silence (no fallback to raw music).")
                        _preparationState.value = AudioPreparationState.FAILED
                    }
                }
            }
        }
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return

        // Recording-time PCM tap: a read-only duplicate in the player's own byte order,
        // without consuming the original.
        pcmCaptureSink?.invoke(inputBuffer.asReadOnlyBuffer().order(inputBuffer.order()))

        val startTimeNs = System.nanoTime()

        // Optional artificial processing stall for testing.
        val artificialSleep = simulatedDelayMs
        if (artificialSleep > 0) {
            try {
                Thread.sleep(artificialSleep)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }

        // The output buffer is sized to the input, so every mode branch below must write exactly
        // remaining bytes, padding with zeros where it has no audio.
        val outputBuffer = replaceOutputBuffer(remaining)

        // Modes that don't use DTLN never wait for priming.
        val currentMode = mode
        val usesDtlnNow = currentMode == AudioProcessingMode.REDUCE_MUSIC || currentMode == AudioProcessingMode.VOICE_ONLY
        if (!usesDtlnNow && _preparationState.value == AudioPreparationState.PREPARING) {
            _preparationState.value = AudioPreparationState.READY
        }
        when (mode) {
            AudioProcessingMode.ORIGINAL -> {
                // Straight-through pass-through
                outputBuffer.put(inputBuffer)
            }
            AudioProcessingMode.MUTE -> {
                // Muted mode
                outputBuffer.put(ByteArray(remaining))
                // Moving to the limit marks the input consumed even though nothing was read from
                // it.
                inputBuffer.position(inputBuffer.limit())
            }
            AudioProcessingMode.TEST_GAIN -> {
                // Test gain
                inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
                outputBuffer.order(ByteOrder.LITTLE_ENDIAN)
                val shortBufferIn = inputBuffer.asShortBuffer()
                val samples = shortBufferIn.remaining()
                for (i in 0 until samples) {
                    val sample = shortBufferIn.get()
                    val gained = (sample * 0.5f).toInt()
                    val clamped = gained.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    outputBuffer.putShort(clamped.toShort())
                }
                // asShortBuffer never advances inputBuffer, so the input must be marked consumed
                // by hand.
                inputBuffer.position(inputBuffer.limit())
            }
            AudioProcessingMode.REDUCE_MUSIC, AudioProcessingMode.VOICE_ONLY -> {
                // DTLN Output Queue logic: read original host bytes, push into worker queue
                val inBytes = ByteArray(remaining)
                inputBuffer.get(inBytes)
                inputByteQueue.offer(inBytes)

                // The timer starts at the first DTLN input after a reset. It is measured on the
                // audio thread, not the worker.
                if (primingStartNs == 0L) primingStartNs = startTimeNs
                // State stays PREPARING until the buffer is primed; if priming does not
                // finish within primingTimeoutNs, flip to FAILED.
                if (!isPrimed && _preparationState.value == AudioPreparationState.PREPARING
                    && (startTimeNs - primingStartNs) > primingTimeoutNs) {
                    AppLog.e(TAG, "DTLN priming timed out; enforcing fail-safe silence (inQueue=${inputByteQueue.size}, outBytes=${outputQueuedBytes.get()}, engine=${if (dtlnEngine == null) "MISSING" else "ok"})")
                    _preparationState.value = AudioPreparationState.FAILED
                }

                when {
                    // FAILED stays set until resetQueues or retryAudioProcessing runs. Input is
                    // still handed to the worker while it is set.
                    _preparationState.value == AudioPreparationState.FAILED -> {
                        // FAIL-SAFE SILENCE: Never fallback to raw music. Write zeros.
                        outputBuffer.put(ByteArray(remaining))
                        // Once primed nothing else drains what the worker still queues: drop it.
                        if (isPrimed) { outputByteQueue.clear(); outputQueuedBytes.set(0); drainChunk = null }
                    }
                    !isPrimed -> {
                        // Priming state: silence output to build up processed queue depth buffer.
                        outputBuffer.put(ByteArray(remaining))
                    }
                    else -> {
                        // Drain processed queue into outputBuffer. A partially-consumed chunk
                        // stays in drainChunk/drainOffset and is resumed on the next call.
                        var bytesDrained = 0
                        while (bytesDrained < remaining) {
                            val chunk = drainChunk ?: run {
                                val polled = outputByteQueue.poll()
                                drainOffset = 0
                                drainChunk = polled
                                polled
                            }
                            if (chunk == null) break
                            val len = minOf(chunk.size - drainOffset, remaining - bytesDrained)
                            outputBuffer.put(chunk, drainOffset, len)
                            drainOffset += len
                            bytesDrained += len
                            // The counter is shared with the worker, so it is updated atomically
                            // as bytes leave the queue.
                            outputQueuedBytes.addAndGet(-len)
                            if (drainOffset >= chunk.size) drainChunk = null
                        }
                        if (bytesDrained < remaining) {
                            // Transient underflow: output zeros for the gap silently.
                            outputBuffer.put(ByteArray(remaining - bytesDrained))
                        }
                    }
                }
            }
        }

        // Flipping makes the bytes just written readable by the next processor.
        outputBuffer.flip()

        // Compute metrics
        val durationNs = System.nanoTime() - startTimeNs
        val durationUs = durationNs / 1000L
        // The fallback of 4 bytes per frame assumes 16-bit stereo when the frame size is not
        // known.
        val framesInThisBuffer = remaining / (if (inputAudioFormat.bytesPerFrame > 0) inputAudioFormat.bytesPerFrame else 4)

        totalFramesProcessed += framesInThisBuffer.toLong()
        totalBytesProcessed += remaining.toLong()
        totalExecutionTimeNs += durationNs
        totalExecutionCount++
        if (durationUs > maxExecutionTimeUs) maxExecutionTimeUs = durationUs

        // Example: 3,000,000 ns over 2 calls gives 1500.0 µs.
        val avgUs = if (totalExecutionCount > 0) (totalExecutionTimeNs / totalExecutionCount).toDouble() / 1000.0 else 0.0

        updateDiagnostics { copy(
            lastInputBufferSize = remaining,
            totalFramesProcessed = this@HisnAudioProcessor.totalFramesProcessed,
            totalBytesProcessed = this@HisnAudioProcessor.totalBytesProcessed,
            avgExecutionTimeUs = avgUs,
            maxExecutionTimeUs = this@HisnAudioProcessor.maxExecutionTimeUs,
            lastExecutionTimeUs = durationUs,
            currentMode = this@HisnAudioProcessor.mode,
            simulatedDelayMs = artificialSleep
        ) }
    }

    /**
     * A seek flushes: audio queued or half-processed before it is dropped, and priming starts over.
     */
    override fun onFlush() {
        resetQueues()
        startBackgroundWorker()
    }

    /**
     * The state returns to IDLE and the worker stops; the next configure starts a new one.
     */
    override fun onReset() {
        workerJob?.cancel()
        resetQueues(prepare = false)

        totalExecutionTimeNs = 0L
        totalExecutionCount = 0L
        maxExecutionTimeUs = 0L
        totalFramesProcessed = 0L
        totalBytesProcessed = 0L

        updateDiagnostics { PcmDiagnostics() }
    }

    @Volatile
    var simulatedDelayMs: Long = 0L
        set(value) {
            field = value
            updateDiagnostics { copy(simulatedDelayMs = value) }
        }

    /**
     * resetQueues also zeroes retryCount, so one more automatic reload is allowed. If load throws,
     * the exception reaches the caller.
     */
    fun retryAudioProcessing() {
        AppLog.i(TAG, "Manual retry of audio processing requested")
        resetQueues()
        dtlnEngine?.load()
        _preparationState.value = AudioPreparationState.PREPARING
    }

    private inline fun updateDiagnostics(transform: PcmDiagnostics.() -> PcmDiagnostics) {
        _diagnostics.value = _diagnostics.value.transform()
    }
}
