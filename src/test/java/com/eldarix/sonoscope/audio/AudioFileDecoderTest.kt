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

    @Test
    fun decodesA44kStereoWavTo48kMono() {
        // 1.5 s of 16-bit stereo at 44.1 kHz: 1 kHz at 0.6 on the left, 0.2 on the right.
        val frames = 66150
        val data = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) {
            val s = sin(2 * PI * 1000 * i / 44100)
            data.putShort((0.6 * s * 32767).roundToInt().toShort()).putShort((0.2 * s * 32767).roundToInt().toShort())
        }
        val wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + frames * 4).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(44100).putInt(44100 * 4)
            .putShort(4).putShort(16).put("data".toByteArray()).putInt(frames * 4)
        val ctx = RuntimeEnvironment.getApplication()
        val file = File(ctx.cacheDir, "t.wav").apply { writeBytes(wav.array() + data.array()) }

        val x = AudioFileDecoder.decode(ctx, Uri.fromFile(file))
        assertEquals(72000f, x.size.toFloat(), 1f)
        for (i in 0 until x.size - 1) assertEquals("at $i", 0.4 * sin(2 * PI * 1000 * i / 48000), x[i].toDouble(), 2e-3)
        assertEquals(48000f, AudioFileDecoder.decode(ctx, Uri.fromFile(file), maxSeconds = 1).size.toFloat(), 1f)
    }
}
