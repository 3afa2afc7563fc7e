/*
 * Writes a mono 32-bit IEEE-float WAV to a stream. It first writes a fixed 58-byte header with
 * RIFF, fmt, fact and data chunks, then writes the samples in little-endian blocks, and flushes
 * the stream without closing it.
 */
package com.eldarix.sonoscope.audio

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 单声道 float32 WAV 写入(RIFF + fmt + fact + data)。
 */
object WavIo {
    fun writeFloatWav(out: OutputStream, samples: FloatArray, sampleRate: Int) {
        val dataSize = samples.size * 4
        // The 58 bytes break down as 12 for RIFF/WAVE, 26 for fmt (an 8-byte header plus 18 bytes
        // of body), 12 for fact and 8 for the data chunk header.
        val header = ByteBuffer.allocate(58).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray())
        // 50 is the header length minus the 8-byte RIFF preamble.
        header.putInt(dataSize + 50) // RIFF 块大小 = 文件总长 - 8
        header.put("WAVE".toByteArray())
        header.put("fmt ".toByteArray())
        header.putInt(18) // fmt 块大小(含 cbSize)
        header.putShort(3) // WAVE_FORMAT_IEEE_FLOAT
        header.putShort(1) // 单声道
        header.putInt(sampleRate)
        header.putInt(sampleRate * 4) // byte rate
        header.putShort(4) // 块对齐
        header.putShort(32) // bits per sample
        header.putShort(0) // cbSize
        header.put("fact".toByteArray())
        // The fact chunk carries 4 bytes: the sample frame count.
        header.putInt(4)
        header.putInt(samples.size)
        header.put("data".toByteArray())
        header.putInt(dataSize)
        out.write(header.array())
        // Samples are written 4096 at a time, which reuses one 16 KiB buffer instead of allocating
        // one for the whole array.
        val buf = ByteBuffer.allocate(4096 * 4).order(ByteOrder.LITTLE_ENDIAN)
        var offset = 0
        while (offset < samples.size) {
            buf.clear()
            val count = Math.min(4096, samples.size - offset)
            for (i in 0 until count) buf.putFloat(samples[offset + i])
            out.write(buf.array(), 0, count * 4)
            offset += count
        }
        out.flush()
    }
}
