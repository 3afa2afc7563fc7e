/*
 * Runs a background thread that repeatedly fills a 2048-sample float buffer from a 48000 Hz
 * continuous generator and writes it to an audio track, holding media audio focus for the session.
 * The running flag is shared by start, stop, the focus listener and that thread. Clearing it ends
 * the write loop, after which the thread stops the track and abandons its own focus request. The
 * property setters write straight through to the generator, even during playback.
 */
package com.eldarix.sonoscope.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioTrack
import com.eldarix.sonoscope.dsp.SignalGenerator
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** Continuous generator → speaker loop. Lifecycle is explicit (start/stop). */
class ContinuousPlayer(private val context: Context) {

    private val gen = SignalGenerator.Continuous(48000)
    private var thread: Thread? = null
    private val running = AtomicBoolean(false)

    var type: SignalGenerator.Continuous.Type
        get() = gen.type
        set(value) { gen.type = value }
    var frequencyHz: Double
        get() = gen.frequencyHz
        set(value) { gen.frequencyHz = value }
    var amplitude: Float
        get() = gen.amplitude
        set(value) { gen.amplitude = value }

    fun setSweep(f1: Double, f2: Double, seconds: Double) {
        gen.sweepF1 = f1
        gen.sweepF2 = f2
        gen.sweepSeconds = seconds
    }

    val isPlaying get() = running.get()

    fun start() {
        // compareAndSet makes a start() during playback a no-op, so only one thread and one focus
        // request exist per session.
        if (!running.compareAndSet(false, true)) return
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setWillPauseWhenDucked(false)
            .setOnAudioFocusChangeListener {
                // Only permanent focus loss ends playback; transient loss and ducking leave it
                // running.
                if (it == AudioManager.AUDIOFOCUS_LOSS) running.set(false)
            }
            .build()
        am.requestAudioFocus(req)

        thread = thread(name = "SignalPlayer") {
            // No track, no playback: end the session here so a later start() can try again.
            val player = runCatching { AudioIo.createTrack(context) }.getOrElse {
                am.abandonAudioFocusRequest(req)
                running.set(false)
                return@thread
            }
            val buf = FloatArray(2048)
            try {
                AudioIo.startPlaying(player)
                while (running.get()) {
                    gen.next(buf)
                    var off = 0
                    // A write may accept fewer samples than offered, so the loop resumes at off. A
                    // result of zero or less drops the rest of this buffer and moves on to the
                    // next.
                    while (off < buf.size && running.get()) {
                        val n = AudioIo.write(player, buf, off, buf.size - off)
                        if (n <= 0) break
                        off += n
                    }
                }
            } finally {
                AudioIo.notePlaybackEnded()
                AudioIo.stopPlaying(player)
                // This session's own request: a newer start() may already hold another one.
                am.abandonAudioFocusRequest(req)
            }
        }
    }

    fun stop() {
        running.set(false)
        // Waits at most 500 ms, then drops the reference anyway; the thread still exits once its
        // current write returns.
        thread?.join(500)
        thread = null
    }
}
