package com.obbetra.hisnkids.audio

/**
 * The runtime a separation model runs on.
 */
enum class InferenceFramework { ONNX_RUNTIME }
