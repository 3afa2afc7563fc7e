package com.eldarix.sonoscope.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Microphone and speaker access: mono float capture and float playback at 48 kHz,
 * routed to the pinned input/output, plus the live state of which devices are in use.
 */
object AudioIo {

    private const val SAMPLE_RATE = 48000
    private const val CHUNK = 960 // frames per play/record step (20 ms)
    /**
     * 6000 samples, which is 125 ms at 48 kHz.
     */
    private const val PRE_ROLL = SAMPLE_RATE / 8 // room-only lead-in before playback starts

    /** The microphone delivered no samples (revoked permission, device gone, ...). */
    class MicReadException : IOException("Microphone read failed")

    private val _activeInput = MutableStateFlow<MicDevice?>(null)
    /** The input being captured right now; null when no capture runs. */
    val activeInput: StateFlow<MicDevice?> = _activeInput
    private val _lastInput = MutableStateFlow<MicDevice?>(null)
    /** The input of the latest capture; kept after it ends. */
    val lastInput: StateFlow<MicDevice?> = _lastInput
    private val _activeOutput = MutableStateFlow<OutputDevice?>(null)
    /** The output playing right now; null when nothing plays. */
    val activeOutput: StateFlow<OutputDevice?> = _activeOutput

    /**
     * createRecord/createTrack store this. Start calls publish no device state until one of them
     * has run.
     */
    @Volatile private var appContext: Context? = null

    /** Mono float capture at 48 kHz from [device], else from the pinned microphone. */
    fun createRecord(context: Context, device: AudioDeviceInfo? = null): AudioRecord {
        appContext = context.applicationContext
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The unprocessed source is used only when the device reports support. Voice recognition
        // is the fallback.
        val source = if (am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true") {
            MediaRecorder.AudioSource.UNPROCESSED
        } else MediaRecorder.AudioSource.VOICE_RECOGNITION
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        // The buffer holds at least half a second: 48000 * 4 / 2 = 96000 bytes, or 24000 float
        // samples.
        val rec = AudioRecord.Builder()
            .setAudioSource(source)
            .setAudioFormat(format(AudioFormat.CHANNEL_IN_MONO))
            .setBufferSizeInBytes(max(minBuf, SAMPLE_RATE * 4 / 2))
            .build()
        // A failed record is released before throwing so the microphone is not held.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            throw IllegalStateException("AudioRecord init failed")
        }
        (device ?: MicDevices.pinnedInfo(context))?.let { rec.preferredDevice = it }
        return rec
    }

    fun startRecording(rec: AudioRecord) {
        rec.startRecording()
        val ctx = appContext ?: return
        // routedDevice may still be null just after start. The fallback order is preferredDevice,
        // then the predicted mic.
        val info = rec.routedDevice ?: rec.preferredDevice
        val device = info?.let { MicDevices.resolve(ctx, it) } ?: MicDevices.predicted(ctx)
        _activeInput.value = device
        // lastInput is not cleared by stopRecording, so it outlives the capture.
        _lastInput.value = device
    }

    fun stopRecording(rec: AudioRecord) {
        // stop throws on a record that never started. Release and the state reset still happen.
        runCatching { rec.stop() }
        rec.release()
        _activeInput.value = null
    }

    /** Float playback at 48 kHz ([channels] 1 or 2, interleaved), routed to the pinned output. */
    fun createTrack(context: Context, channels: Int = 1): AudioTrack {
        appContext = context.applicationContext
        // Any channel count other than 2 plays as mono.
        val mask = if (channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, mask, AudioFormat.ENCODING_PCM_FLOAT)
        // The buffer holds at least four chunks: 960 * channels * 4 bytes * 4, or 15360 bytes for
        // mono.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(format(mask))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(max(minBuf, CHUNK * channels * 4 * 4))
            .build()
        // A failed track is released before throwing.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            throw IllegalStateException("AudioTrack init failed")
        }
        OutputDevices.pinnedInfo(context)?.let { track.preferredDevice = it }
        return track
    }

    fun startPlaying(track: AudioTrack) {
        track.play()
        val ctx = appContext ?: return
        // Resolution follows startRecording: routed, then preferred, then predicted.
        _activeOutput.value = (track.routedDevice ?: track.preferredDevice)?.let { OutputDevices.of(it) }
            ?: OutputDevices.predicted(ctx)
    }

    fun stopPlaying(track: AudioTrack) {
        runCatching { track.stop() }
        track.release()
        notePlaybackEnded()
    }

    /** Playback is over: no output is in use any more. */
    fun notePlaybackEnded() {
        _activeOutput.value = null
    }

    /** Writes [len] floats of [data] from [off], blocking; returns the floats written. Goes through a
     *  direct ByteBuffer, which every float track accepts. */
    fun write(track: AudioTrack, data: FloatArray, off: Int, len: Int): Int {
        // A new direct buffer is allocated on every call, len * 4 bytes.
        val bb = ByteBuffer.allocateDirect(len * 4).order(ByteOrder.nativeOrder())
        bb.asFloatBuffer().put(data, off, len)
        val n = track.write(bb, len * 4, AudioTrack.WRITE_BLOCKING)
        // write returns bytes. Positive counts become floats; zero and negative error codes pass
        // through unchanged.
        return if (n > 0) n / 4 else n
    }

    /**
     * Plays [samples] (interleaved when [channels] = 2) while recording [recordSamples] mono
     * samples. The capture starts with PRE_ROLL samples of the room alone; then playback and
     * capture step together, CHUNK frames at a time, the first chunk queued before play().
     */
    suspend fun playAndRecord(
        context: Context,
        samples: FloatArray,
        recordSamples: Int,
        channels: Int = 1,
        onProgress: (Float) -> Unit = {},
    ): FloatArray = withContext(Dispatchers.IO) {
        val rec = createRecord(context)
        // If the track cannot be built, the record already created is released.
        val track = try { createTrack(context, channels) } catch (e: Exception) { rec.release(); throw e }
        val out = FloatArray(recordSamples)
        // A recording shorter than the pre-roll never starts playback.
        val preRoll = min(PRE_ROLL, recordSamples)
        var played = 0
        var started = false
        fun feed() {
            // n counts interleaved floats: CHUNK frames times channels.
            val n = min(CHUNK * channels, samples.size - played)
            // A negative write result adds 0, so played never goes backwards.
            if (n > 0) played += max(0, write(track, samples, played, n))
        }
        try {
            startRecording(rec)
            var filled = 0
            while (filled < recordSamples && isActive) {
                if (filled >= preRoll) {
                    // The first chunk is queued before play(), and a second follows in the same
                    // pass. From here each read is paired with one write.
                    if (!started) { feed(); startPlaying(track); started = true }
                    feed()
                }
                // During pre-roll, reads stop exactly at preRoll so playback begins on that
                // sample.
                val end = if (filled < preRoll) preRoll else recordSamples
                val n = rec.read(out, filled, min(CHUNK, end - filled), AudioRecord.READ_BLOCKING)
                // A read of zero or less is treated as a lost microphone.
                if (n <= 0) throw MicReadException()
                filled += n
                // Progress is filled / recordSamples, from 0 to 1. It is reported after each read.
                onProgress(filled.toFloat() / recordSamples)
            }
        } finally {
            // The track stops before the record. Both are released on normal exit, error or
            // cancellation.
            stopPlaying(track)
            stopRecording(rec)
        }
        out
    }

    /** Records [samples] mono samples from [device] (else the pinned mic) with nothing playing. */
    suspend fun recordOnly(
        context: Context,
        samples: Int,
        device: AudioDeviceInfo? = null,
        onProgress: (Float) -> Unit = {},
    ): FloatArray = withContext(Dispatchers.IO, AudioIoRecordOnlyClosure(context, device, samples, onProgress))

    /** True when playback goes (or would go) to a Bluetooth output. */
    fun isBluetoothRoute(context: Context): Boolean =
        (activeOutput.value ?: OutputDevices.predicted(context))?.kind == OutputKind.BLUETOOTH

    /** Key of the output playback goes (or would go) to; "" when there is none. */
    fun outputDeviceKey(context: Context): String =
        (activeOutput.value ?: OutputDevices.predicted(context))?.key.orEmpty()

    /**
     * Record and playback share this format: 48 kHz float with the given channel mask.
     */
    private fun format(mask: Int): AudioFormat = AudioFormat.Builder()
        .setSampleRate(SAMPLE_RATE)
        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
        .setChannelMask(mask)
        .build()
}
