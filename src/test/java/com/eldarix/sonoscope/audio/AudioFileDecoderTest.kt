/*
 * Checks that the file decoder turns PCM WAV files into mono floats at 48 kHz. wav writes a
 * canonical 44-byte header plus raw samples to one fixed file in the cache dir, so each call
 * overwrites the last. The tests decode that file through a file Uri and compare it sample by
 * sample with the sine the decoder should yield.
 */
package com.eldarix.sonoscope.audio

import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioFileDecoderTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** A PCM WAV file holding [data]. */
    private fun wav(channels: Int, rate: Int, bits: Int, data: ByteArray): File {
        // Bytes per frame: 4 for 16-bit stereo and 1 for 8-bit mono. It sets both the byte-rate
        // and block-align fields.
        val block = channels * bits / 8
        // The RIFF size is 36 + data, the file length minus the 8-byte RIFF header. Format tag 1
        // marks integer PCM.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * block)
            .putShort(block.toShort()).putShort(bits.toShort()).put("data".toByteArray()).putInt(data.size)
        return File(ctx.cacheDir, "t.wav").apply { writeBytes(header.array() + data) }
    }

    @Test
    fun decodesA44kStereoWavTo48kMono() {
        // 1.5 s of 16-bit stereo at 44.1 kHz: 1 kHz at 0.6 on the left, 0.2 on the right.
        val frames = 66150
        // 66150 frames is 1.5 s at 44.1 kHz, written as 4 bytes per frame: the left short, then
        // the right.
        val data = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) {
            val s = sin(2 * PI * 1000 * i / 44100)
            data.putShort((0.6 * s * 32767).roundToInt().toShort()).putShort((0.2 * s * 32767).roundToInt().toShort())
        }
        val file = wav(channels = 2, rate = 44100, bits = 16, data.array())

        val x = AudioFileDecoder.decode(ctx, Uri.fromFile(file))
        // 1.5 s resampled to 48 kHz is 72000 samples, allowed to be off by one.
        assertEquals(72000f, x.size.toFloat(), 1f)
        // Mono is the mean of the two channels, (0.6 + 0.2) / 2 = 0.4. The last sample is not
        // compared, and 2e-3 leaves room for resampling error.
        for (i in 0 until x.size - 1) assertEquals("at $i", 0.4 * sin(2 * PI * 1000 * i / 48000), x[i].toDouble(), 2e-3)
        // maxSeconds = 1 caps the output at 48000 samples.
        assertEquals(48000f, AudioFileDecoder.decode(ctx, Uri.fromFile(file), maxSeconds = 1).size.toFloat(), 1f)
    }

    @Test
    fun decodesAn8BitWav() {
        // 8-bit samples are unsigned, centred on 128: 1 kHz at 0.5 for half a second.
        val data = ByteArray(24000) { (128 + 64 * sin(2 * PI * 1000 * it / 48000)).roundToInt().toByte() }
        val x = AudioFileDecoder.decode(ctx, Uri.fromFile(wav(channels = 1, rate = 48000, bits = 8, data)))
        // The file is already at 48 kHz, so the length must match its 24000 samples exactly.
        assertEquals(24000, x.size)
        // An offset of 64 around 128 decodes to amplitude 0.5, and 1e-2 covers 8-bit rounding.
        for (i in x.indices) assertEquals("at $i", 0.5 * sin(2 * PI * 1000 * i / 48000), x[i].toDouble(), 1e-2)
    }
}
