/*
 * Opens a recorder through AudioIo, fills a preallocated buffer in blocking reads and always stops
 * the recorder afterwards, which also clears the active input.
 */
package com.eldarix.sonoscope.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlin.math.min

/** Record-only capture: reads [recordSamples] mic samples while the scope
 *  stays active, reporting progress as a fraction of the target. */
internal class AudioIoRecordOnlyClosure(
    private val context: Context,
    private val device: AudioDeviceInfo?,
    private val recordSamples: Int,
    private val onProgress: (Float) -> Unit
) : suspend (CoroutineScope) -> FloatArray {

    override suspend fun invoke(scope: CoroutineScope): FloatArray {
        val rec = AudioIo.createRecord(context, device)
        val out = FloatArray(recordSamples)
        try {
            AudioIo.startRecording(rec)
            var filled = 0
            // If the scope is cancelled the loop ends early and the rest of out stays zero.
            while (filled < recordSamples && scope.isActive) {
                // Each read asks for at most 4800 samples, 100 ms at 48 kHz, so progress updates
                // come steadily.
                val n = rec.read(out, filled, min(4800, recordSamples - filled), AudioRecord.READ_BLOCKING)
                // A read of zero or a negative error code means the microphone stopped delivering
                // samples.
                if (n <= 0) throw AudioIo.MicReadException()
                filled += n
                onProgress(filled.toFloat() / recordSamples)
            }
        } finally {
            AudioIo.stopRecording(rec)
        }
        return out
    }
}
