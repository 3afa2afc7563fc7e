package com.eldarix.sonoscope.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers

/**
 * Test loopback from speaker to microphone under Robolectric. What an AudioTrack plays (float PCM,
 * mono or stereo) comes back on every AudioRecord as mono: each new track's sound arrives after
 * [install]'s `delaySamples`, left scaled by `gain`, right by `rightGain` (negated with `invertRight`),
 * plus an optional steady tone, clipped to ±1 like a converter. With nothing playing the mic hears
 * only the tone (silence by default); while a track streams, mic reads wait for its sound. Mic reads
 * return at once unless `realTime`, which paces them at 48 kHz (e.g. for a live RTA screen).
 * Robolectric clears both hooks after each test.
 *
 *     Loopback.install(delaySamples = 480, gain = 0.5f)            // speaker -> mic, 10 ms later
 *     Loopback.install(gain = 0f, toneHz = 1000.0, toneAmp = 1f)   // a full-scale 1 kHz tone on the mic
 *     Loopback.addInput(context, AudioDeviceInfo.TYPE_USB_DEVICE)   // a connected input for MicDevices
 */
object Loopback {
    private const val CAP = 48000 // at most 1 s queued: a writer nobody reads from waits, then drops
    private val lock = Object()
    /**
     * Starting at twice CAP lets a full second plus a delay of up to CAP fit before push has to
     * grow the array.
     */
    private var queue = FloatArray(CAP * 2)
    private var size = 0
    private var delay = 0
    private var left = 1f
    private var right = 1f
    private var toneHz = 0.0
    private var toneAmp = 0f
    private var t = 0L
    private var lastWrite = 0L
    private var realTime = false
    private var t0 = 0L

    /** The track that played last, to check its state. */
    @Volatile var track: AudioTrack? = null
        private set

    fun install(
        delaySamples: Int = 0,
        gain: Float = 1f,
        rightGain: Float = gain,
        invertRight: Boolean = false,
        toneHz: Double = 0.0,
        toneAmp: Float = 0f,
        realTime: Boolean = false,
    ) {
        synchronized(lock) {
            // Each install starts empty and unattached to a track. t restarts the tone phase and
            // t0 the real-time pacing clock.
            size = 0; t = 0; lastWrite = 0; track = null; this.realTime = realTime; t0 = System.nanoTime()
            // invertRight is folded into the right gain as a sign.
            delay = delaySamples; left = gain; right = if (invertRight) -rightGain else rightGain
            this.toneHz = toneHz; this.toneAmp = toneAmp
        }
        // Removing first keeps repeated installs in one test from registering the listener twice
        // and doubling every write.
        ShadowAudioTrack.removeAudioDataListener(listener)
        ShadowAudioTrack.addAudioDataListener(listener)
        ShadowAudioRecord.setSourceProvider { Mic }
    }

    /** Registers a connected input of [type] (AudioDeviceInfo.TYPE_*); Robolectric's builder gives
     *  input types the output-side code and role (which a record's preferredDevice refuses), so both
     *  are set here. Its devices all have [id] 0: inputs told apart need ids of their own. */
    fun addInput(context: Context, type: Int, id: Int = 0): AudioDeviceInfo {
        val info = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        // The builder's device carries the output-side type, so the input-side internal code is
        // written into the port.
        val internal = AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type)
        val port = ReflectionHelpers.getField<Any>(info, "mPort")
        ReflectionHelpers.setField(port, "mType", internal)
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE)
        // The id sits on the port's handle, so it is set there.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
        shadowOf(context.getSystemService(AudioManager::class.java)).addInputDevice(info, true)
        return info
    }

    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { playing, bytes, format ->
        synchronized(lock) { played(playing, bytes, format.channelCount) }
    }

    private fun played(playing: AudioTrack, bytes: ByteArray, channels: Int) {
        // A new track drops what is queued and pre-fills delay zeros, so its first sample is read
        // delay samples later.
        if (playing !== track) { track = playing; size = 0; repeat(delay) { push(0f) } }
        // A writer more than CAP ahead waits up to 100 ms for a reader.
        if (size > CAP + delay) lock.wait(100)
        // If it is still full after the wait, this chunk is dropped.
        if (size > CAP + delay) return
        val f = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer()
        // Stereo is read as interleaved L,R pairs summed after their gains. Mono uses the left
        // gain only. A trailing partial frame is ignored.
        while (f.remaining() >= channels) push(f.get() * left + (if (channels == 2) f.get() * right else 0f))
        // Reads use lastWrite to decide whether a track is still streaming (within 200 ms).
        lastWrite = System.nanoTime()
        lock.notifyAll()
    }

    private fun push(v: Float) {
        if (size == queue.size) queue = queue.copyOf(size * 2)
        queue[size++] = v
    }

    private object Mic : ShadowAudioRecord.AudioRecordSource {
        override fun readInFloatArray(a: FloatArray, off: Int, n: Int, blocking: Boolean): Int {
            // 20833 ns ≈ 1/48000 s: sleeps until the last requested sample is due. For example, n
            // = 4800 is due 100 ms after sample t.
            if (realTime && blocking) Thread.sleep(max(0L, (t0 + (t + n) * 20833L - System.nanoTime()) / 1_000_000))
            return read(a, off, n, blocking)
        }

        private fun read(a: FloatArray, off: Int, n: Int, blocking: Boolean): Int = synchronized(lock) {
            // While a track is streaming, a blocking read waits for its sound like a real-time mic.
            while (blocking && size < n && System.nanoTime() - lastWrite < 200_000_000) lock.wait(20)
            // Queued samples fill the front of the request. Any shortfall is zeros, so a read
            // always returns n.
            val k = min(n, size)
            for (i in 0 until n) {
                // t advances on every sample, so the tone's phase carries on across reads.
                val v = (if (i < k) queue[i] else 0f) + toneAmp * sin(2 * PI * toneHz * t++ / 48000).toFloat()
                // Speaker sound plus tone is clipped like a converter. A tone of amp 1 alone
                // already reaches ±1.
                a[off + i] = v.coerceIn(-1f, 1f)
            }
            // The unread remainder is moved to the front of the queue.
            queue.copyInto(queue, 0, k, size)
            size -= k
            // Wakes a writer waiting for room.
            lock.notifyAll()
            n
        }
    }
}
