package com.eldarix.sonoscope.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldarix.sonoscope.audio.AudioIo
import com.eldarix.sonoscope.audio.ContinuousPlayer
import com.eldarix.sonoscope.audio.MicDevices
import com.eldarix.sonoscope.data.CalibrationStore
import com.eldarix.sonoscope.dsp.RefCalibration
import com.eldarix.sonoscope.dsp.SignalGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.pow

/**
 * The reference calibration flow.
 *
 * Continuous pink noise is played and [CAPTURE_SECONDS] of it are recorded, first
 * from the reference mic and then from the target mic. RefCalibration turns the two
 * spectra into the result. The generator type and amplitude are the same for both
 * captures.
 */
class RefCalViewModel(app: Application) : AndroidViewModel(app) {

    enum class Step { SETUP, CAPTURE_REF, CAPTURE_TARGET, RESULT }

    enum class Failure { MIC_UNAVAILABLE, WRONG_MIC, TOO_QUIET, CLIPPED, IMPLAUSIBLE }

    /** A capture produced unusable audio; [reason] tells the UI which message to show. */
    internal class CaptureFailure(val reason: Failure) : RuntimeException()

    internal val calStore = CalibrationStore(app)

    /** Continuous pink-noise player used during captures. */
    private val player = ContinuousPlayer(app)

    /** Seconds recorded per capture. */
    companion object {
        const val CAPTURE_SECONDS = 5
    }

    val step = MutableStateFlow(Step.SETUP)

    /** Mic keys chosen in setup; null while undecided. */
    val referenceKey = MutableStateFlow<String?>(null)
    val targetKey = MutableStateFlow<String?>(null)

    /** 0..1 progress within the current capture. */
    val progress = MutableStateFlow(0f)

    /** True while a capture is recording/deriving. */
    val busy = MutableStateFlow(false)

    /** Reason for the last failure; null when nothing went wrong. */
    val failure = MutableStateFlow<Failure?>(null)

    /** Set on the RESULT step: the derived calibration result. */
    val result = MutableStateFlow<RefCalibration.Result?>(null)

    /** Name of the saved calibration; null until saved. */
    val savedName = MutableStateFlow<String?>(null)

    /**
     * Whether the currently-chosen reference mic has a saved calibration. Refreshed
     * from the store whenever the reference key changes.
     */
    val referenceHasCal = MutableStateFlow(false)

    /** The candidate input keys that already have a saved mic calibration. */
    val calibratedKeys = MutableStateFlow<Set<String>>(emptySet())

    /** Recompute [calibratedKeys] from the store for the given candidate keys (off the main thread). */
    fun refreshCalibrated(keys: List<String>) {
        viewModelScope.launch(Dispatchers.IO) {
            calibratedKeys.value = keys.filterTo(mutableSetOf()) { calStore.resolve(it) != null }
        }
    }

    // Spectrum of the reference capture, kept until the target capture is done.
    private var refSpectrum: FloatArray? = null

    /** Record the reference-mic pick and refresh the calibrated flag off the main thread. */
    fun setReference(key: String) {
        referenceKey.value = key
        // Choosing the current target as reference clears the target, so the two keys never match.
        if (targetKey.value == key) targetKey.value = null // a mic can't be both
        viewModelScope.launch(Dispatchers.IO) {
            val has = calStore.resolve(key) != null
            if (referenceKey.value == key) referenceHasCal.value = has // a later pick has its own lookup
        }
    }

    /** Record the target-mic pick, refusing the reference mic (can't share one). */
    fun setTarget(key: String) {
        // Silently ignored; the target stays as it was.
        if (key == referenceKey.value) return
        targetKey.value = key
    }

    override fun onCleared() {
        // Stops the noise so playback doesn't outlive the screen.
        player.stop()
        super.onCleared()
    }

    /** Start the flow from scratch. */
    fun begin() {
        failure.value = null
        // Dropped here so a new target capture can't pair with an earlier reference.
        refSpectrum = null
        result.value = null
        savedName.value = null
        step.value = Step.CAPTURE_REF
    }

    /** Clear the failure and go back to setup. */
    fun restart() {
        // Unlike begin(), keeps the reference spectrum and result; begin() clears them on the next
        // run.
        failure.value = null
        step.value = Step.SETUP
    }

    /** Run the capture/derivation for the current step. */
    fun capture() {
        // Ignores taps while a capture runs, so two recordings never overlap.
        if (busy.value) return
        // With no mic chosen for the current step, nothing starts and busy stays false.
        val mic = (if (step.value == Step.CAPTURE_REF) referenceKey else targetKey).value
            ?: return
        busy.value = true
        failure.value = null
        // The step is captured before recording so that a begin() or restart() during the
        // recording makes the later comparison fail and the capture is dropped.
        val at = step.value
        viewModelScope.launch {
            try {
                // Only the reference capture is processed with calibration applied.
                val spectrum = captureSpectrum(mic, corrected = step.value == Step.CAPTURE_REF)
                if (step.value != at) return@launch // restarted while recording: this capture is stale
                if (step.value == Step.CAPTURE_REF) {
                    refSpectrum = spectrum
                    step.value = Step.CAPTURE_TARGET
                } else {
                    finish(spectrum)
                }
            } catch (e: CaptureFailure) {
                failure.value = e.reason
            } catch (_: Exception) {
                // Any other error, including one thrown by finish(), is shown as MIC_UNAVAILABLE.
                failure.value = Failure.MIC_UNAVAILABLE
            } finally {
                // Runs also when the capture was dropped as stale, so the UI is never left busy.
                busy.value = false
                progress.value = 0f
            }
        }
    }

    /**
     * Play continuous pink noise and record [CAPTURE_SECONDS] from the chosen mic,
     * returning the processed spectrum. The noise is stopped right after the
     * recording, also when the recording fails.
     */
    private suspend fun captureSpectrum(micKey: String, corrected: Boolean): FloatArray {
        val context = getApplication<Application>()
        val micInfo = MicDevices.infoFor(context, micKey)
            ?: throw CaptureFailure(Failure.MIC_UNAVAILABLE)
        player.type = SignalGenerator.Continuous.Type.PINK
        // 10^-0.6 ≈ 0.251, about -12 dB below full scale.
        player.amplitude = 10.0.pow(-0.6).toFloat() // ≈ 0.25 linear
        player.start()
        delay(400L) // short pause before recording starts
        // 240000 samples = CAPTURE_SECONDS (5) × 48000; this count does not follow
        // CAPTURE_SECONDS, so the two are kept in step by hand.
        val n = 240000 // 5 s at 48 kHz
        // On any recording error the noise is stopped before rethrowing, so a failed capture never
        // leaves the player running.
        val recording = try {
            AudioIo.recordOnly(context, n, micInfo) { progress.value = it }
        } catch (e: Throwable) {
            player.stop()
            throw e
        }
        player.stop()
        // Refuse audio recorded from a different mic than the one chosen.
        AudioIo.lastInput.value?.let {
            if (it.key != micKey) throw CaptureFailure(Failure.WRONG_MIC)
        }
        return withContext(
            Dispatchers.Default,
            RefCalViewModelCaptureSpectrumClosure(recording, corrected, this, micKey)
        )
    }

    /** Derive the result from the two captures and surface it on the RESULT step. */
    private suspend fun finish(targetSpectrum: FloatArray) {
        // If no reference spectrum is held, this throws; capture() turns that into
        // MIC_UNAVAILABLE.
        val ref = refSpectrum ?: error("no reference capture")
        val computed: RefCalibration.Result = withContext(
            Dispatchers.Default,
            RefCalViewModelFinishDerivedClosure(ref, targetSpectrum, this)
        )
        result.value = computed
        step.value = Step.RESULT
        // An implausible result is still shown, flagged with its own failure.
        if (computed.implausible) failure.value = Failure.IMPLAUSIBLE
    }

    /**
     * Persist the derived result under [name], with the reference and target
     * names [refName] and [targetName], off the main thread.
     */
    fun save(name: String, refName: String, targetName: String) {
        // With no derived result, nothing is saved.
        val res = result.value ?: return
        val target = targetKey.value ?: return // only offered once the target input is chosen
        viewModelScope.launch(
            Dispatchers.IO,
            block = RefCalViewModelSaveClosure(res, refName, targetName, this, name, target)
        )
    }
}
