/*
 * Parses WAV in readWav, falls back to decodeWithCodec when readWav reports rate 0, then resamples
 * anything that is not 48000 Hz. Both paths turn bytes into mono floats through toMono and cap the
 * bytes they read according to maxSeconds.
 */
package com.eldarix.sonoscope.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor
import kotlin.math.min

/**
 * Decodes an audio file to mono float samples at 48 kHz. WAV (PCM 16/24/32-bit or float) is
 * parsed directly; anything else goes through MediaExtractor/MediaCodec.
 */
object AudioFileDecoder {

    private const val RATE = 48000

    /** Mono 48 kHz samples of [uri], at most [maxSeconds] long. */
    fun decode(context: Context, uri: Uri, maxSeconds: Int? = null): FloatArray {
        // use closes the stream before any codec work; a null stream from the resolver becomes an
        // IOException.
        val wav = context.contentResolver.openInputStream(uri)?.use { readWav(it, maxSeconds) }
            ?: throw IOException("Cannot open $uri")
        // Rate 0 marks a non-WAV file. A WAV file without a valid rate throws inside readWav, so
        // only non-WAV input reaches the codec, which opens the URI again itself.
        val (mono, rate) = wav.takeIf { it.second > 0 } ?: decodeWithCodec(context, uri, maxSeconds)
        // The ratio is input rate over 48000: 44100 Hz gives about 0.919, which lengthens the
        // signal.
        return if (rate == RATE) mono else resampleLinear(mono, rate.toDouble() / RATE)
    }

    /**
     * Linear-interpolation resampling: output sample i is [x] at position i * [rate], so a
     * rate above 1 shortens the signal and a rate below 1 lengthens it.
     */
    fun resampleLinear(x: FloatArray, rate: Double): FloatArray {
        if (x.isEmpty()) return FloatArray(0)
        // The output covers positions up to the last input index: 5 samples give floor(4 / 0.5) +
        // 1 = 9 at rate 0.5, and 3 (indices 0, 2, 4) at rate 2.
        val n = floor((x.size - 1) / rate).toInt() + 1
        return FloatArray(n) { i ->
            val p = i * rate
            val k = p.toInt().coerceAtMost(x.size - 1)
            val f = (p - k).toFloat()
            // Only a position at or past the last index skips interpolation and returns x[k] as it
            // is.
            if (k + 1 < x.size) x[k] + (x[k + 1] - x[k]) * f else x[k]
        }
    }

    /** Mono samples and their rate from a RIFF/WAVE stream; rate 0 when it is not a WAV file. */
    private fun readWav(stream: InputStream, maxSeconds: Int?): Pair<FloatArray, Int> {
        val input = BufferedInputStream(stream)
        val head = readUpTo(input, 12)
        // Input shorter than 12 bytes, or without the RIFF and WAVE tags, is reported as not-WAV
        // rather than as an error.
        if (head.size < 12 || String(head, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(head, 8, 4, Charsets.US_ASCII) != "WAVE"
        ) return FloatArray(0) to 0
        // Defaults until a fmt chunk appears; channels and rate stay 0, so a data chunk that comes
        // before fmt is rejected.
        var tag = 1; var channels = 0; var rate = 0; var bits = 16
        while (true) {
            val hdr = readUpTo(input, 8)
            if (hdr.size < 8) throw IOException("WAV without a data chunk")
            val id = String(hdr, 0, 4, Charsets.US_ASCII)
            // Chunk sizes are unsigned 32-bit; the mask keeps sizes of 2 GiB and above from
            // turning negative.
            val size = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN).getInt(4).toLong() and 0xffffffffL
            if (id == "data") {
                if (rate <= 0 || channels <= 0) throw IOException("WAV without a format chunk")
                // Bytes per frame, e.g. 24-bit stereo gives 3 * 2 = 6.
                val block = bits / 8 * channels
                // 10 s of 44.1 kHz 16-bit stereo caps the read at 10 * 44100 * 4 = 1,764,000
                // bytes.
                val limit = if (maxSeconds != null) min(size, maxSeconds.toLong() * rate * block) else size
                val data = readUpTo(input, limit)
                // Format tag 3 is IEEE float in WAV; every other tag is read as integer PCM of the
                // stated width.
                return toMono(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), channels, bits, tag == 3) to rate
            }
            // RIFF pads odd-sized chunks, so a 13-byte chunk consumes 14 bytes; chunks other than
            // fmt are read and dropped.
            val body = readUpTo(input, size + size % 2)
            if (id == "fmt ") {
                val fmt = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
                tag = fmt.getShort(0).toInt() and 0xffff
                channels = fmt.getShort(2).toInt()
                rate = fmt.getInt(4)
                bits = fmt.getShort(14).toInt()
                // WAVE_FORMAT_EXTENSIBLE: the real format tag starts the sub-format GUID.
                if (tag == 0xFFFE && size >= 26) tag = fmt.getShort(24).toInt() and 0xffff
            }
        }
    }

    /** Up to [limit] bytes of [input], fewer when it ends first. */
    private fun readUpTo(input: InputStream, limit: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(65536)
        var left = limit
        // Loops because read may return fewer bytes than asked; a short stream just yields a
        // shorter array.
        while (left > 0) {
            val n = input.read(buffer, 0, min(left, buffer.size.toLong()).toInt())
            if (n < 0) break
            out.write(buffer, 0, n)
            left -= n
        }
        return out.toByteArray()
    }

    /** Averages interleaved little-endian PCM ([bits] wide, 8-bit unsigned, float when [isFloat]) down to one channel. */
    private fun toMono(buf: ByteBuffer, channels: Int, bits: Int, isFloat: Boolean): FloatArray {
        // A trailing partial frame is dropped: 10 bytes of 16-bit stereo give 2 frames.
        val frames = buf.remaining() / (bits / 8 * channels)
        return FloatArray(frames) {
            var sum = 0f
            repeat(channels) {
                sum += when {
                    isFloat -> buf.getFloat()
                    // 8-bit samples are unsigned around 128: byte 0 maps to -1 and 255 maps to
                    // 127/128.
                    bits == 8 -> ((buf.get().toInt() and 0xff) - 128) / 128f
                    bits == 16 -> buf.getShort() / 32768f
                    // The top byte is taken signed, so the 24-bit value is sign-extended before it
                    // is divided by 2^23.
                    bits == 24 -> ((buf.get().toInt() and 0xff) or ((buf.get().toInt() and 0xff) shl 8) or
                        (buf.get().toInt() shl 16)) / 8388608f
                    else -> buf.getInt() / 2147483648f
                }
            }
            sum / channels
        }
    }

    /** Decodes the first audio track with the platform codec; mono samples and their rate. */
    private fun decodeWithCodec(context: Context, uri: Uri, maxSeconds: Int?): Pair<FloatArray, Int> {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            // Only the first track whose MIME type starts with audio/ is decoded.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("No audio track")
            extractor.selectTrack(track)
            val inFormat = extractor.getTrackFormat(track)
            var rate = inFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var isFloat = false
            val codec = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME)!!)
            val out = ByteArrayOutputStream()
            try {
                codec.configure(inFormat, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var limit = Long.MAX_VALUE
                while (true) {
                    if (!inputDone) {
                        // Timeouts are in microseconds, so each dequeue waits up to 10 ms.
                        val i = codec.dequeueInputBuffer(10_000)
                        if (i >= 0) {
                            val n = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                            if (n < 0) {
                                codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val o = codec.dequeueOutputBuffer(info, 10_000)
                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val f = codec.outputFormat
                        rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // Output counts as 16-bit PCM unless the format reports float, which
                        // changes both the byte cap and how toMono reads the bytes.
                        isFloat = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                            f.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    } else if (o >= 0) {
                        // The cap is recomputed for each buffer from the current format: 5 s of
                        // 44.1 kHz 16-bit stereo is 5 * 44100 * 2 * 2 = 882,000 bytes.
                        if (maxSeconds != null) limit = maxSeconds.toLong() * rate * channels * (if (isFloat) 4 else 2)
                        val b = codec.getOutputBuffer(o)!!
                        // Copies only what fits under the cap; with no cap the limit is
                        // Long.MAX_VALUE and the whole buffer is kept.
                        val chunk = ByteArray(min(info.size.toLong(), limit - out.size()).toInt().coerceAtLeast(0))
                        b.position(info.offset); b.get(chunk)
                        out.write(chunk)
                        codec.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 || out.size() >= limit) break
                    }
                }
            } finally {
                // stop may throw in some codec states; wrapping it in runCatching lets release
                // still run.
                runCatching { codec.stop() }
                codec.release()
            }
            // Codec output is read in native byte order, unlike WAV data, which is little-endian.
            val pcm = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.nativeOrder())
            return toMono(pcm, channels, if (isFloat) 32 else 16, isFloat) to rate
        } finally {
            extractor.release()
        }
    }
}
