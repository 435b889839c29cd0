/*
 * Runs a two-stage ONNX Runtime model chain over 16 kHz audio in 128-sample hops, sliding a
 * 512-sample window by one hop each time. For each hop, session 1 turns the window's FFT
 * magnitudes into a per-bin mask; the masked spectrum is inverse-transformed and passed to session
 * 2; its 512-sample block is overlap-added into an output buffer. Both sessions carry recurrent
 * state arrays from hop to hop, so hops must arrive in stream order, and reset() separates
 * unrelated streams. processChunk, warmup and processFullTrack call load() lazily. The byte-buffer
 * process() path handles the PCM modes directly and never calls the models.
 */
package com.obbetra.hisnkids.audio

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * For each model, the byte array takes precedence over the path, and load() throws if both are
 * null.
 */
class DtlnAudioSeparationEngine(
    private val model1Bytes: ByteArray? = null,
    private val model2Bytes: ByteArray? = null,
    private val model1Path: String? = null,
    private val model2Path: String? = null
) : AudioSeparationEngine, SeparationModelCandidate {

    override val name = "DTLN-ONNX-Mobile"
    override val framework = InferenceFramework.ONNX_RUNTIME
    /**
     * At the 16000 Hz sample rate, one 128-sample hop is 8 ms (128 / 16000).
     */
    override val expectedInputSampleCount = 128
    override val sampleRate = 16000

    override val supportedModes = setOf(
        AudioProcessingMode.ORIGINAL,
        AudioProcessingMode.TEST_GAIN,
        AudioProcessingMode.MUTE,
        AudioProcessingMode.VOICE_ONLY,
        AudioProcessingMode.REDUCE_MUSIC
    )

    override fun canProcess(mode: AudioProcessingMode): Boolean {
        return mode in supportedModes
    }

    /**
     * These stay null until load() runs and are cleared again by release().
     */
    private var ortEnv: OrtEnvironment? = null
    private var session1: OrtSession? = null
    private var session2: OrtSession? = null
    private var isLoaded = false

    /**
     * A 512-point transform yields 257 bins (512 / 2 + 1), which sets the size of the rfft arrays
     * and the (1, 1, 257) magnitude tensor.
     */
    private val fft = FastFourierTransform(512)

    // Session 1 input names
    private var inputName1_mag: String = "input_2"
    /**
     * These defaults stay in use only when a session reports fewer than two inputs.
     */
    private var inputName1_states: String = "input_3"

    // Session 2 input names
    private var inputName2_block: String = "input_4"
    private var inputName2_states: String = "input_5"

    // Tensors and buffers
    private val inBuffer = FloatArray(512)
    /**
     * Overlap-add accumulator whose first 128 samples become each hop's output.
     */
    private val outBuffer = FloatArray(512)
    /**
     * 2 * 128 * 2 = 512 floats, matching the (1, 2, 128, 2) state tensor shape; each hop's model
     * output overwrites it.
     */
    private val states1 = FloatArray(2 * 128 * 2)
    private val states2 = FloatArray(2 * 128 * 2)

    // Reusable scratch arrays (pre-allocated — avoids per-hop GC pressure)
    private val rfftReal = FloatArray(257)
    private val rfftImag = FloatArray(257)
    private val rfftMag = FloatArray(257)
    private val maskArray = FloatArray(257)
    private val estimatedBlock = FloatArray(512)
    private val outBlockArray = FloatArray(512)

    @Synchronized
    override fun load() {
        // isLoaded makes repeated calls no-ops.
        if (isLoaded) return
        val env = OrtEnvironment.getEnvironment()
        ortEnv = env
        val options = OrtSession.SessionOptions().apply {
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            setIntraOpNumThreads(2)
        }

        session1 = if (model1Bytes != null) {
            env.createSession(model1Bytes, options)
        } else if (model1Path != null) {
            env.createSession(model1Path, options)
        } else {
            throw IllegalArgumentException("Neither model1Bytes nor model1Path was provided")
        }

        session2 = if (model2Bytes != null) {
            env.createSession(model2Bytes, options)
        } else if (model2Path != null) {
            env.createSession(model2Path, options)
        } else {
            throw IllegalArgumentException("Neither model2Bytes nor model2Path was provided")
        }
        // The sessions keep their own copy of the options.
        options.close()

        // S1 inputs
        val s1Inputs = session1!!.inputNames.toList()
        // Inputs are bound by position: the first reported name receives the magnitude or block,
        // and the second receives the states.
        if (s1Inputs.size >= 2) {
            inputName1_mag = s1Inputs[0]
            inputName1_states = s1Inputs[1]
        }

        // S2 inputs
        val s2Inputs = session2!!.inputNames.toList()
        if (s2Inputs.size >= 2) {
            inputName2_block = s2Inputs[0]
            inputName2_states = s2Inputs[1]
        }

        // Zeroing the buffers before setting isLoaded means the first hop starts from silence and
        // empty states.
        reset()
        isLoaded = true
    }

    /**
     * Runs one silent hop so that first-run work in the sessions happens here, then resets so that
     * this hop leaves nothing in the window, output or states.
     */
    override fun warmup() {
        if (!isLoaded) {
            load()
        }
        // Build Dummy Hop Buffers
        val dummyHopIn = FloatArray(128)
        val dummyHopOut = FloatArray(128)
        processHop(dummyHopIn, dummyHopOut)
        reset()
    }

    override fun processChunk(inputAudio: FloatArray, outputAudio: FloatArray) {
        if (!isLoaded) {
            load()
        }

        // Only the first 128 samples are used; any samples past that in either array are ignored.
        require(inputAudio.size >= expectedInputSampleCount) {
            "Input must have at least $expectedInputSampleCount samples"
        }
        require(outputAudio.size >= expectedInputSampleCount) {
            "Output must have at least $expectedInputSampleCount samples"
        }

        processHop(inputAudio, outputAudio)
    }

    /**
     * Public helper method to process audio frame by frame (128-sample hop)
     */
    fun processHop(inputHop: FloatArray, outputHop: FloatArray) {
        // Unlike its callers, this method does not load lazily, so a direct call before load()
        // throws here.
        val env = ortEnv ?: throw IllegalStateException("OrtEnvironment is not initialized")
        val s1 = session1 ?: throw IllegalStateException("Session 1 is not initialized")
        val s2 = session2 ?: throw IllegalStateException("Session 2 is not initialized")

        // 1. Shift InBuffer left by 128 samples
        System.arraycopy(inBuffer, 128, inBuffer, 0, 384)
        // Put new 128 samples at end
        System.arraycopy(inputHop, 0, inBuffer, 384, 128)

        // 2. FFT of 512 samples frame
        fft.rfft(inBuffer, rfftReal, rfftImag, rfftMag)

        // 3. Run Session 1 on CPU
        val magTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(rfftMag), longArrayOf(1, 1, 257))
        val states1Tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(states1), longArrayOf(1, 2, 128, 2))

        val inputs1 = mapOf(
            inputName1_mag to magTensor,
            inputName1_states to states1Tensor
        )

        val results1 = s1.run(inputs1)
        // Outputs: 0: mask (1, 1, 257), 1: out_states (1, 2, 128, 2)
        val maskTensor = results1[0] as OnnxTensor
        maskTensor.floatBuffer.get(maskArray)

        val newStates1Tensor = results1[1] as OnnxTensor
        // Copying the returned states back into states1 makes them the input state for the next
        // hop.
        newStates1Tensor.floatBuffer.get(states1)

        // Close input & outputs tensors to free native allocations
        magTensor.close()
        states1Tensor.close()
        // The mask and states have already been copied into Kotlin arrays, so closing the results
        // here loses nothing.
        results1.close()

        // 4. Apply Mask & Inverse FFT
        for (k in 0 until 257) {
            rfftReal[k] *= maskArray[k]
            rfftImag[k] *= maskArray[k]
        }
        // irfft mirrors bins 1..255 as conjugates to rebuild the full spectrum and returns 512
        // real samples.
        fft.irfft(rfftReal, rfftImag, estimatedBlock)

        // 5. Run Session 2 on CPU
        val estTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(estimatedBlock), longArrayOf(1, 1, 512))
        val states2Tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(states2), longArrayOf(1, 2, 128, 2))

        val inputs2 = mapOf(
            inputName2_block to estTensor,
            inputName2_states to states2Tensor
        )

        val results2 = s2.run(inputs2)
        // Outputs: 0: est_audio (1, 1, 512), 1: out_states (1, 2, 128, 2)
        val outBlockTensor = results2[0] as OnnxTensor
        outBlockTensor.floatBuffer.get(outBlockArray)

        val newStates2Tensor = results2[1] as OnnxTensor
        newStates2Tensor.floatBuffer.get(states2)

        // Close input & outputs tensors
        estTensor.close()
        states2Tensor.close()
        results2.close()

        // 6. Overlap-Add with 8 ms offset
        System.arraycopy(outBuffer, 128, outBuffer, 0, 384)
        for (i in 384 until 512) {
            outBuffer[i] = 0f
        }
        for (i in 0 until 512) {
            outBuffer[i] += outBlockArray[i]
        }

        // 7. Write first 128 samples to output Hop, clip to [-1.0f, 1.0f]
        for (i in 0 until 128) {
            // Clipping applies only to the emitted hop; outBuffer keeps its unclipped sums.
            outputHop[i] = outBuffer[i].coerceIn(-1f, 1f)
        }
    }

    fun processFullTrack(inputSamples: FloatArray): FloatArray {
        if (!isLoaded) {
            load()
        }
        // The whole track is treated as one new stream.
        reset()

        // Example: 16000 samples gives (16000 - 384) / 128 = 122 hops covering 15616 samples, so
        // the remaining output stays zero; input shorter than 384 samples gives zero hops and an
        // all-zero result.
        val numBlocks = (inputSamples.size - 384) / 128
        val output = FloatArray(inputSamples.size)
        val hopIn = FloatArray(128)
        val hopOut = FloatArray(128)

        for (idx in 0 until numBlocks) {
            val startIdx = idx * 128
            System.arraycopy(inputSamples, startIdx, hopIn, 0, 128)
            processHop(hopIn, hopOut)
            // Each output hop is stored at the index of the input hop that produced it.
            System.arraycopy(hopOut, 0, output, startIdx, 128)
        }
        return output
    }

    override fun process(
        mode: AudioProcessingMode,
        inputPcm: ByteBuffer,
        outputPcm: ByteBuffer
    ): AudioProcessResult {
        return when (mode) {
            AudioProcessingMode.ORIGINAL -> {
                val bytesProcessed = inputPcm.remaining()
                // put advances both buffers and throws BufferOverflowException if outputPcm has
                // fewer bytes remaining than inputPcm.
                outputPcm.put(inputPcm)
                AudioProcessResult(
                    status = AudioProcessStatus.Passthrough,
                    bytesProcessed = bytesProcessed
                )
            }
            AudioProcessingMode.TEST_GAIN -> {
                val bytesProcessed = inputPcm.remaining()
                // Reads and writes 16-bit little-endian samples; asShortBuffer is a view, so
                // reading it does not move inputPcm, and the position is set to the limit
                // afterward.
                inputPcm.order(ByteOrder.LITTLE_ENDIAN)
                outputPcm.order(ByteOrder.LITTLE_ENDIAN)
                val shortIn = inputPcm.asShortBuffer()
                // One short per two bytes; an odd trailing byte is not read.
                val count = shortIn.remaining()
                for (i in 0 until count) {
                    val s = shortIn.get()
                    // Halving always fits in a 16-bit range; toInt truncates toward zero, so -3
                    // becomes -1.5 and then -1.
                    val processed = (s * 0.5f).toInt().coerceIn(-32768, 32767).toShort()
                    outputPcm.putShort(processed)
                }
                inputPcm.position(inputPcm.limit())
                AudioProcessResult(
                    status = AudioProcessStatus.Success,
                    bytesProcessed = bytesProcessed
                )
            }
            AudioProcessingMode.MUTE -> {
                val bytesProcessed = inputPcm.remaining()
                // Writes as many zero bytes as the input had remaining, then marks the input as
                // consumed.
                val zeros = ByteArray(bytesProcessed)
                outputPcm.put(zeros)
                inputPcm.position(inputPcm.limit())
                AudioProcessResult(
                    status = AudioProcessStatus.Success,
                    bytesProcessed = bytesProcessed
                )
            }
            AudioProcessingMode.VOICE_ONLY,
            AudioProcessingMode.REDUCE_MUSIC -> {
                // No direct PCM processing for these modes; nothing is consumed or written.
                AudioProcessResult(
                    status = AudioProcessStatus.Success,
                    bytesProcessed = 0
                )
            }
        }
    }

    @Synchronized
    override fun reset() {
        // Clears only the streaming state; the sessions and input names are kept.
        inBuffer.fill(0f)
        outBuffer.fill(0f)
        states1.fill(0f)
        states2.fill(0f)
    }

    @Synchronized
    @Throws(OrtException::class)
    override fun release() {
        // Since isLoaded becomes false, a later processing call loads fresh sessions.
        session1?.close()
        session2?.close()
        session1 = null
        session2 = null
        ortEnv = null
        isLoaded = false
    }
}
