#!/usr/bin/env python3
"""Writes the placeholder DTLN models to src/main/assets/models/dtln/ (the trained weights are not
available). They keep DTLN's inputs and outputs, so DtlnAudioSeparationEngine runs them unchanged:
  model_1.onnx  input_2 (1,1,257) magnitude + input_3 (1,2,128,2) states -> mask (1,1,257) + states
                mask = band * mag / (mag + 0.5): bins up to 750 Hz pass, higher bins keep a quarter,
                and near-silent bins are gated - "music" above the voice band is audibly reduced.
  model_2.onnx  input_4 (1,1,512) block + input_5 (1,2,128,2) states -> block * 0.25 + states
                0.25 undoes the 4x gain of the engine's overlap-add (hop 128 of 512), so no clipping.
The states pass through unchanged. The ONNX protobuf is written by hand (no onnx package needed).
usage: python3 tools/make-dtln-placeholders.py [out_dir]"""
import os, struct, sys

def varint(n):
    out = bytearray()
    while True:
        b = n & 0x7F; n >>= 7
        out.append(b | (0x80 if n else 0))
        if not n: return bytes(out)

def field(num, wire, payload):
    return varint((num << 3) | wire) + payload

def vint(num, n): return field(num, 0, varint(n))
def vbytes(num, data):
    data = data.encode() if isinstance(data, str) else data
    return field(num, 2, varint(len(data)) + data)

def tensor(name, dims, values):           # TensorProto, FLOAT, raw_data
    return b"".join(vint(1, d) for d in dims) + vint(2, 1) + vbytes(8, name) + vbytes(9, struct.pack("<%df" % len(values), *values))

def value_info(name, dims):               # ValueInfoProto with a float tensor type
    shape = b"".join(vbytes(1, vint(1, d)) for d in dims)
    return vbytes(1, name) + vbytes(2, vbytes(1, vint(1, 1) + vbytes(2, shape)))

def node(op, inputs, outputs, name):
    return b"".join(vbytes(1, i) for i in inputs) + b"".join(vbytes(2, o) for o in outputs) + vbytes(3, name) + vbytes(4, op)

def model(name, nodes, inits, inputs, outputs):
    graph = (b"".join(vbytes(1, n) for n in nodes) + vbytes(2, name) + b"".join(vbytes(5, t) for t in inits)
             + b"".join(vbytes(11, v) for v in inputs) + b"".join(vbytes(12, v) for v in outputs))
    return vint(1, 7) + vbytes(2, "hisn-dtln-placeholder") + vbytes(7, graph) + vbytes(8, vbytes(1, "") + vint(2, 13))

STATES = [1, 2, 128, 2]
out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "src/main/assets/models/dtln")
os.makedirs(out, exist_ok=True)
band = [1.0 if k <= 24 else 0.25 for k in range(257)]     # bin k is k * 31.25 Hz at 16 kHz
m1 = model("dtln_1",
           [node("Add", ["input_2", "gate"], ["denom"], "add"), node("Div", ["input_2", "denom"], ["ratio"], "div"),
            node("Mul", ["ratio", "band"], ["mask"], "mul"), node("Identity", ["input_3"], ["states_out_1"], "states")],
           [tensor("gate", [1], [0.5]), tensor("band", [1, 1, 257], band)],
           [value_info("input_2", [1, 1, 257]), value_info("input_3", STATES)],
           [value_info("mask", [1, 1, 257]), value_info("states_out_1", STATES)])
m2 = model("dtln_2",
           [node("Mul", ["input_4", "quarter"], ["block_out"], "mul"), node("Identity", ["input_5"], ["states_out_2"], "states")],
           [tensor("quarter", [1], [0.25])],
           [value_info("input_4", [1, 1, 512]), value_info("input_5", STATES)],
           [value_info("block_out", [1, 1, 512]), value_info("states_out_2", STATES)])
for fname, data in (("model_1.onnx", m1), ("model_2.onnx", m2)):
    with open(os.path.join(out, fname), "wb") as f: f.write(data)
    print(fname, len(data), "bytes")
