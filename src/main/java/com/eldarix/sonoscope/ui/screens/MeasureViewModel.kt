package com.eldarix.sonoscope.ui.screens

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldarix.sonoscope.audio.AudioFileDecoder
import com.eldarix.sonoscope.audio.AudioIo
import com.eldarix.sonoscope.audio.LatencyProbe
import com.eldarix.sonoscope.audio.MicDevice
import com.eldarix.sonoscope.data.CalibrationStore
import com.eldarix.sonoscope.data.LiveMeasurement
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.data.PipelineStage
import com.eldarix.sonoscope.data.Project
import com.eldarix.sonoscope.data.ProjectStore
import com.eldarix.sonoscope.data.SavedMeasurement
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.data.StageMode
import com.eldarix.sonoscope.dsp.AnalysisResult
import com.eldarix.sonoscope.dsp.NoiseAnalyzer
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.dsp.SignalGenerator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One measurement's lifecycle: signal generation → playback → capture → analysis.
 */
class MeasureViewModel(app: Application) : AndroidViewModel(app) {
    internal val store = MeasurementStore(app)
    private val projectStore = ProjectStore(app)
    /** Prefix for default measurement and project names. */
    var defaultNamePrefix: String = "Measurement"
    internal val calStore = CalibrationStore(app)
    internal val settings = SettingsStore.get(app)

    internal val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state
    /** True when [_state] was restored from a saved draft rather than a live run. */
    val draftRestored = MutableStateFlow(false)
    /** True when no latency was available for the last measurement on a Bluetooth route. */
    val probeFellBack = MutableStateFlow(false)
    /** True when the level check had nothing to judge (no probe or no re-measurement). */
    val levelCheckUnavailable = MutableStateFlow(false)
    /** True when the level check ran out of retries with the input still clipping. */
    val stillClipping = MutableStateFlow(false)
    val lastSaved = MutableStateFlow<SavedMeasurement?>(null)
    private var job: Job? = null

    /** The modal level warning's currently-pending prompt, or null. */
    val levelPrompt = MutableStateFlow<LevelPrompt?>(null)
    private var levelDecision: CompletableDeferred<LevelDecision>? = null

    /** Completes the pending [askLevel] with the user's choice. */
    fun resolveLevelPrompt(decision: LevelDecision) {
        // Before any prompt this does nothing. A second tap, or one after the prompt closed, hits
        // an already-completed deferred and is ignored.
        levelDecision?.complete(decision)
    }

    /**
     * Surfaces [prompt] to the UI and suspends until the user picks an option. Always clears
     * [levelPrompt] afterward, even on cancellation — the dialog must never outlive the run.
     */
    private suspend fun askLevel(prompt: LevelPrompt): LevelDecision {
        return try {
            val decision = CompletableDeferred<LevelDecision>()
            // A fresh deferred per prompt keeps an answer meant for one prompt from resolving the
            // next.
            levelDecision = decision
            levelPrompt.value = prompt
            decision.await()
        } finally {
            levelPrompt.value = null
        }
    }

    val projects = MutableStateFlow<List<Project>>(emptyList())

    fun refreshProjects() {
        viewModelScope.launch(Dispatchers.IO) {
            projects.value = projectStore.list()
        }
    }

    /** Creates [name] (or [defaultNamePrefix] if blank) and returns its id. */
    suspend fun createProject(name: String): String = withContext(Dispatchers.IO) {
        val p = projectStore.create(name.ifBlank { defaultNamePrefix })
        // The refresh is launched separately, so projects may not yet list the new project when
        // its id is returned.
        refreshProjects()
        p.id
    }

    /** Deletes the project and un-assigns it from any measurements that were in it. */
    fun deleteProject(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            projectStore.delete(id)
            for (m in store.list()) {
                if (m.projectId == id) store.assignProject(m.id, null)
            }
            projects.value = projectStore.list()
        }
    }

    init {
        // Recover a result that was saved as a draft before the screen/process went away.
        viewModelScope.launch(Dispatchers.IO) {
            if (_state.value is State.Idle) {
                store.loadDraft()?.let {
                    // Only while still idle: a run started during the read keeps its state.
                    if (!_state.compareAndSet(State.Idle, State.Done(it))) return@launch
                    draftRestored.value = true
                    // Publish the restored draft the same way a fresh run is published.
                    LiveMeasurement.publish(it, defaultName())
                }
            }
        }
    }

    enum class Mode { SELF, PASSIVE, FILE, MUSIC }

    /** Source spectrum compensation choice. */
    enum class SourceComp { PINK, WHITE, NONE }

    enum class Phase { PREPARING, PROBING, PLAYING, RECORDING, ANALYZING, DECODING }

    val mode = MutableStateFlow(Mode.SELF)

    /** Sweep length chosen automatically for the last run, or null when the length was fixed. */
    val lastAutoSweepSeconds = MutableStateFlow<Int?>(null)

    /** Recording length for passive measurements, in seconds. */
    val passiveSeconds = MutableStateFlow(10)

    val comp = MutableStateFlow(SourceComp.PINK)

    /** Selected audio file (File and Music modes). */
    val fileUri = MutableStateFlow<Uri?>(null)
    val fileName = MutableStateFlow<String?>(null)

    fun setFile(uri: Uri, name: String) {
        fileUri.value = uri
        fileName.value = name
    }

    fun start() {
        // Only a running measurement blocks a new start. A finished or failed state is replaced.
        if (_state.value is State.Running) return
        draftRestored.value = false
        probeFellBack.value = false
        levelCheckUnavailable.value = false
        stillClipping.value = false
        lastSaved.value = null
        job = viewModelScope.launch {
            try {
                _state.value = State.Running(Phase.PREPARING, -1f)
                val cal = withContext(Dispatchers.IO, MeasureViewModelStartCalClosure(this@MeasureViewModel))
                val measured = when (mode.value) {
                    Mode.PASSIVE -> runPassive(cal)
                    Mode.FILE -> runFile()
                    Mode.MUSIC -> runMusic(cal)
                    Mode.SELF -> runSweep(cal)
                }
                // Tag the result with the input device it was recorded through (not for file analysis).
                val device: MicDevice? = AudioIo.lastInput.value.takeIf { mode.value != Mode.FILE }
                val result = measured.copy(
                    micLabel = device?.takeIf { it.isExternal }?.productName?.takeIf { it.isNotEmpty() },
                    micKind = device?.kindToken,
                )
                _state.value = State.Done(result)
                // Publish to the session singleton so a later Compare pick can reach it.
                LiveMeasurement.publish(result, defaultName())
                // The draft is written after publishing, so the result survives the screen or
                // process going away before it is saved.
                withContext(Dispatchers.IO, MeasureViewModelStartSaveDraftClosure(this@MeasureViewModel, result))
            } catch (e: CancellationException) {
                _state.value = State.Idle
                throw e
            } catch (e: Exception) {
                // Any other failure becomes an Error state, with a fallback text when the
                // exception has no message.
                _state.value = State.Error(e.message ?: "error", e)
            }
        }
    }

    private suspend fun runSweep(cal: FloatArray?): AnalysisResult {
        val ctx = getApplication<Application>()
        val fs = 48_000
        // This converts the level setting from dB to a linear amplitude, for example −12 dB →
        // 0.251.
        val amp = Math.pow(10.0, settings.measureLevelDb.value / 20.0).toFloat()
        val pipeline = settings.pipeline
        val fa = settings.featuresUnlocked.value
        val latencyOn = pipeline.mode(PipelineStage.LATENCY_PROBE) != StageMode.OFF
        val levelCheckMode = pipeline.mode(PipelineStage.LEVEL_CHECK)
        val avgMode = pipeline.mode(PipelineStage.AVERAGING)
        // Hum removal, smoothing and gating stay off unless features are unlocked.
        val humMode = if (fa) pipeline.mode(PipelineStage.HUM_REMOVAL) else StageMode.OFF
        val smoothOn = fa && pipeline.mode(PipelineStage.SMOOTHING) != StageMode.OFF
        val gatingMode = if (fa) pipeline.mode(PipelineStage.GATING) else StageMode.OFF
        val routeKey = AudioIo.outputDeviceKey(ctx)
        val cache = settings.probeCache(routeKey)
        val cacheFresh = cache != null && System.currentTimeMillis() - cache.atMillis < CACHE_TTL_MS

        // In AUTO a fresh cached latency replaces the standalone probe, unless the level check needs the probe.
        val needStandaloneProbe = latencyOn && (
            pipeline.mode(PipelineStage.LATENCY_PROBE) != StageMode.AUTO || !cacheFresh || levelCheckMode != StageMode.OFF
        )
        val firstProbe = if (needStandaloneProbe) {
            _state.value = State.Running(Phase.PROBING, -1f)
            LatencyProbe.measure(ctx, settings.measureLevelDb.value.toFloat())
        } else null
        val probe = runLevelCheck(
            levelCheckMode,
            firstProbe,
            { it.clipped },
            { it.snrDb },
            remeasure = MeasureViewModelProbeRemeasureClosure(this, ctx),
        )
        // Storing the probe restamps the cache, so its 24 h lifetime starts again.
        if (probe != null) settings.setProbeCache(routeKey, probe.latencySamples, probe.snrDb)

        val autoLen = pipeline.mode(PipelineStage.SWEEP_LENGTH) == StageMode.AUTO
        // A missing or non-numeric seconds parameter falls back to 2 s.
        val fixedSec = pipeline.param(PipelineStage.SWEEP_LENGTH, "seconds")?.toIntOrNull() ?: 2
        // cacheFresh is only true when cache is non-null, so the !! cannot throw.
        val snrKnown = probe?.snrDb ?: if (cacheFresh) cache!!.snrDb else null
        val sweepSec = if (autoLen) when {
            snrKnown == null -> 2
            snrKnown >= 35f -> 1
            // The negated test sends a NaN SNR here as well, so an unreadable probe gets the
            // longest 5 s sweep. For example, 40 dB gives 1 s, 30 dB gives 2 s, and 15 dB gives 5
            // s.
            !(snrKnown >= 22f) -> 5
            else -> 2
        } else fixedSec
        lastAutoSweepSeconds.value = if (autoLen) sweepSec else null

        val sweep = withContext(Dispatchers.Default, MeasureViewModelRunSweepSweepClosure(fs, sweepSec, amp))

        // len is the 0.7 s IR window (33600 samples), and keepAfter is a 0.3 s tail (14400
        // samples).
        val len = (fs * 0.7).toInt()
        val keepAfter = (fs * 0.3).toInt()
        val bluetooth = AudioIo.isBluetoothRoute(ctx)
        // The probe, including any re-measurement from the level check, wins over the cache. The
        // cache is used only while the latency stage is not OFF.
        val latency: Int? = probe?.latencySamples ?: if (latencyOn && cacheFresh) cache!!.latencySamples else null
        val latencyFromCache = probe == null && latency != null
        // Set only on a Bluetooth route, where the no-latency margin is wider.
        probeFellBack.value = latencyOn && latency == null && bluetooth
        // With a known latency, record just past the sweep plus room for the IR; otherwise keep a wide margin.
        val recordFor = if (latency != null) {
            // For example, with a 2 s sweep and a 9600-sample latency: 6000 + 9600 + 96000 + 33600
            // + 14400 = 159600 samples, about 3.3 s.
            fs / 8 + latency + sweep.samples.size + len + keepAfter
        } else {
            // Without a latency the capture is the sweep plus 1 s, plus another 0.5 s on a
            // Bluetooth route.
            sweep.samples.size + fs + (if (bluetooth) fs / 2 else 0)
        }

        // Noise profile for hum detection and smoothing: the probe's own noise, else a short silent capture.
        var ambient: NoiseAnalyzer.Profile? = null
        if (humMode != StageMode.OFF || smoothOn) {
            // Any setting other than "50" or "60" checks both mains frequencies.
            val mains = when (settings.mainsFreq.value) { "50" -> intArrayOf(50); "60" -> intArrayOf(60); else -> intArrayOf(50, 60) }
            val probeNoise = probe?.noise
            if (probeNoise != null) {
                ambient = withContext(Dispatchers.Default, MeasureViewModelRunSweepAmbientClosure(probeNoise, fs, mains))
            }
            if (ambient == null) {
                // A failed silent capture is ignored. Without a profile, hum is reported as
                // unknown and no band SNR is computed. 0.35 s is 16800 samples.
                val silence = runCatching { AudioIo.recordOnly(ctx, (fs * 0.35).toInt()) }.getOrNull()
                if (silence != null) {
                    ambient = withContext(Dispatchers.Default, MeasureViewModelRunSweepAmbientClosure(silence, fs, mains))
                }
            }
        }
        val humDetected: Boolean? = if (humMode == StageMode.OFF || ambient == null) null else ambient.humDetected
        val removeHum = when (humMode) {
            StageMode.ON -> true
            // In AUTO, unknown hum (null) is treated as no hum.
            StageMode.AUTO -> humDetected == true
            StageMode.OFF -> false
        }

        // Capture passes; in AUTO averaging, stop early once two consecutive curves agree.
        val maxPasses = if (avgMode == StageMode.OFF) 1 else 3
        val recordings = ArrayList<FloatArray>()
        val results = ArrayList<AnalysisResult>()
        for (pass in 1..maxPasses) {
            var rec = captureSweep(ctx, sweep, maxPasses, recordFor, pass)
            var passResult = analyzeCapture(sweep, cal, removeHum, gatingMode, rec, null)
            // The first pass's IR ran into the end of the recording: record one second longer, once.
            if (pass == 1 && truncated(len, passResult)) {
                rec = captureSweep(ctx, sweep, maxPasses, recordFor + fs, pass)
                passResult = analyzeCapture(sweep, cal, removeHum, gatingMode, rec, null)
            }
            // The retaken, longer capture replaces the truncated one, so resampling and band SNR
            // use it.
            recordings += rec
            results += passResult
            // In AUTO the loop can stop after two passes. In ON it always runs all three.
            if (avgMode == StageMode.AUTO && results.size >= 2 &&
                curvesConverged(results[results.size - 2].magsDb, results.last().magsDb)
            ) break
        }

        // A second probe after the passes measures clock drift against the first one.
        var clockDriftPpm: Float? = null
        var clockUnstable = false
        if (latencyOn) {
            // The closing probe also runs when the opening probe was skipped in favour of the
            // cache.
            _state.value = State.Running(Phase.PROBING, -1f)
            val p2 = LatencyProbe.measure(ctx, settings.measureLevelDb.value.toFloat())
            if (p2 != null) {
                // Drift is computed only when both probes were live measurements. A cached first
                // latency is only compared against the 30 ms threshold.
                if (probe != null) {
                    val dtSec = (p2.atMillis - probe.atMillis) / 1000.0
                    // For example, a latency that grows by 48 samples over 10 s is 48 / (10 ×
                    // 48000) × 1e6 = 100 ppm. The 0.5 s minimum keeps a tiny interval from
                    // inflating the ratio.
                    if (dtSec > 0.5) clockDriftPpm = ((p2.latencySamples - probe.latencySamples) / (dtSec * fs) * 1e6).toFloat()
                } else if (latency != null &&
                    abs(p2.latencySamples - latency) > fs * 3 / 100
                ) clockUnstable = true // cached and measured latency differ by more than 30 ms
                // The closing probe refreshes the cache whether or not drift could be computed.
                settings.setProbeCache(routeKey, p2.latencySamples, p2.snrDb)
            }
        }

        // Only a plausible drift (40–5000 ppm) is used to resample the captures.
        val rate = clockDriftPpm?.let { ppm ->
            if (abs(ppm) > 40f && abs(ppm) < 5000f) 1.0 + ppm * 1e-6 else null
        }
        val passes: List<AnalysisResult> = if (rate != null) {
            // With a rate, every kept recording is re-analyzed and the first-pass results are
            // discarded.
            recordings.map { analyzeCapture(sweep, cal, removeHum, gatingMode, it, rate) }
        } else results
        val lastPass = passes.last()
        // The average is taken over dB values per bin, not over linear power.
        val avg = if (passes.size == 1) lastPass.magsDb else FloatArray(lastPass.magsDb.size) { i ->
            var sum = 0f
            for (r in passes) sum += r.magsDb[i]
            sum / passes.size
        }
        val summary = ResponseAnalyzer.summarize(avg)

        val bandSnr = ambient?.takeIf { smoothOn }?.let {
            withContext(Dispatchers.Default, MeasureViewModelRunSweepBandSnrClosure(recordings, it, fs))
        }

        return lastPass.copy(
            magsDb = avg,
            flatnessDb = summary.flatnessDb,
            bassExtensionHz = summary.bassExtensionHz,
            trebleExtensionHz = summary.trebleExtensionHz,
            linkLatencyMs = latency?.let { it * 1000f / fs },
            clockDriftPpm = clockDriftPpm,
            truncated = truncated(len, lastPass),
            probeSnrDb = probe?.snrDb,
            sweepCount = if (avgMode == StageMode.OFF) null else passes.size,
            humDetected = humDetected,
            humFundamentalHz = if (humDetected == true && ambient != null) ambient.humFundamentalHz else null,
            bandSnrDb = bandSnr,
            latencyFromCache = latencyFromCache,
            latencyMismatch = clockUnstable,
        )
    }

    internal suspend fun captureSweep(ctx: Application, sweep: SignalGenerator.Sweep, total: Int, recCap: Int, idx: Int): FloatArray =
        AudioIo.playAndRecord(ctx, sweep.samples, recCap) { f -> _state.value = State.Running(Phase.PLAYING, f, idx, total) }

    /** Analyzes one capture, first resampling it by [rate] when a clock-rate correction is known. */
    internal suspend fun analyzeCapture(sweep: SignalGenerator.Sweep, cal: FloatArray?, denoiseThd: Boolean, gating: StageMode, recording: FloatArray, rate: Double?): AnalysisResult {
        _state.value = State.Running(Phase.ANALYZING, -1f)
        return withContext(Dispatchers.Default) {
            val rec = if (rate != null) AudioFileDecoder.resampleLinear(recording, rate) else recording
            ResponseAnalyzer.analyze(rec, sweep, cal, denoiseThd, gating != StageMode.OFF)
        }
    }

    /** True when fewer than [len] samples follow the IR peak in the recording. */
    private fun truncated(len: Int, r: AnalysisResult): Boolean =
        r.irPeakSample?.let { peak -> (r.recording?.let { it.size - peak < len } ?: false) } ?: false

    /** Steps the media output volume by [fraction] of its range. */
    private fun adjustMediaVolume(fraction: Float) {
        val am = getApplication<Application>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // For example, with a maximum of 15 at level 10, +0.15 gives 12.25, which rounds to 12.
        // The result stays within 0 to max.
        val newVol = (am.getStreamVolume(AudioManager.STREAM_MUSIC) + max * fraction).roundToInt().coerceIn(0, max)
        // A refused volume change is ignored, and the re-measurement still runs.
        runCatching { am.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0) }
    }

    /** Stops the in-flight measurement (play+record and everything after it are cancelled cooperatively). */
    fun cancel() {
        job?.cancel()
    }

    fun reset() {
        _state.value = State.Idle
        draftRestored.value = false
        viewModelScope.launch(Dispatchers.IO) { store.clearDraft() }
    }

    fun defaultName(): String =
        "$defaultNamePrefix ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date())}"

    fun saveMeasurement(name: String, projectId: String?) {
        // Saving does nothing unless a finished result is showing.
        val done = _state.value as? State.Done ?: return
        viewModelScope.launch(Dispatchers.IO) {
            lastSaved.value = store.save(name.ifBlank { defaultName() }, done.result, projectId)
            store.clearDraft() // draft has been promoted to a saved record
            draftRestored.value = false
            LiveMeasurement.markSaved()
        }
    }

    /** True when the median difference of the smoothed curves between 100 Hz and 10 kHz is at most 0.8 dB. */
    private fun curvesConverged(a: FloatArray, b: FloatArray): Boolean {
        val sa = ResponseAnalyzer.smooth(a, 1f / 6f)
        val sb = ResponseAnalyzer.smooth(b, 1f / 6f)
        // If no bin lies between 100 Hz and 10 kHz, the curves never count as converged.
        val deltas = sa.indices.filter { ResponseAnalyzer.logFreqs[it] in 100f..10_000f }.map { abs(sa[it] - sb[it]) }
        if (deltas.isEmpty()) return false
        // With an even count this takes the upper middle value, for example index 5 of 10.
        return deltas.sorted()[deltas.size / 2] <= 0.8f // median delta (robust to room-mode nulls)
    }

    /** Clipping, peak level and a noise-floor SNR estimate of a recording, from 2400-sample windows. */
    internal fun measureRecording(rec: FloatArray): LevelSnapshot {
        val clipped = ResponseAnalyzer.detectClipping(rec)
        var peak = 0f
        for (x in rec) peak = maxOf(peak, abs(x))
        val powers = ArrayList<Double>()
        var i = 0
        // A trailing partial window is dropped, and a recording shorter than 2400 samples yields
        // no windows and an SNR of 0.
        while (i + 2400 <= rec.size) {
            val end = i + 2400
            var sum = 0.0
            while (i < end) {
                val v = rec[i].toDouble()
                sum += v * v
                i++
            }
            powers.add(sum / 2400)
        }
        var snrDb = 0f
        if (powers.isNotEmpty()) {
            // Noise floor: mean power of the quietest tenth of the windows.
            val sorted = powers.sorted()
            // With 10 s of passive audio there are 480000 / 2400 = 200 windows, so the floor
            // averages the quietest 20. With fewer than 10 windows, only the single quietest is
            // used.
            val n = maxOf(1, sorted.size / 10)
            var floorSum = 0.0
            for (k in 0 until n) floorSum += sorted[k]
            val floor = floorSum / n
            var total = 0.0
            for (p in powers) total += p
            val mean = total / powers.size
            // A zero or near-zero floor, or a mean no louder than the floor, leaves snrDb at 0.
            // For example, a mean power of 100 × the floor gives 20 dB.
            if (!(floor <= 1e-12) && !(mean <= floor)) snrDb = (log10(mean / floor) * 10.0).toFloat()
        }
        // The input counts as too quiet when its peak stays below 0.005, which is about −46 dBFS.
        return LevelSnapshot(rec, clipped, snrDb, peak < 0.005f)
    }

    /** Records [samples] samples with nothing playing and measures their level. */
    internal suspend fun capturePassive(samples: Int): LevelSnapshot {
        val rec = AudioIo.recordOnly(getApplication<Application>(), samples) { f ->
            _state.value = State.Running(Phase.RECORDING, f)
        }
        return withContext(Dispatchers.Default, MeasureViewModelCapturePassiveClosure(this, rec))
    }

    private suspend fun runPassive(cal: FloatArray?): AnalysisResult {
        val samples = 48_000 * passiveSeconds.value
        val levelMode = settings.pipeline.mode(PipelineStage.LEVEL_CHECK)
        val first = capturePassive(samples)
        val checked = runLevelCheck(
            levelMode,
            first,
            { it.clipped },
            { it.snrDb },
            { it.tooQuiet },
            MeasureViewModelRunPassiveRemeasureClosure(this, samples),
        )
        // A null from the level check (a failed re-capture) falls back to the first recording.
        val rec = (checked ?: first).rec
        _state.value = State.Running(Phase.ANALYZING, -1f)
        return withContext(Dispatchers.Default, MeasureViewModelRunPassiveAnalysisClosure(rec, this, cal))
    }

    private suspend fun runFile(): AnalysisResult {
        val uri = fileUri.value ?: throw IllegalStateException("No file selected")
        _state.value = State.Running(Phase.DECODING, -1f)
        val samples = withContext(Dispatchers.IO) {
            AudioFileDecoder.decode(getApplication<Application>(), uri)
        }
        _state.value = State.Running(Phase.ANALYZING, -1f)
        return withContext(Dispatchers.Default, MeasureViewModelRunFileClosure(samples, this))
    }

    private suspend fun runMusic(cal: FloatArray?): AnalysisResult {
        val uri = fileUri.value ?: throw IllegalStateException("No file selected")
        _state.value = State.Running(Phase.DECODING, -1f)
        val stimulus = withContext(Dispatchers.IO) {
            AudioFileDecoder.decode(getApplication<Application>(), uri, maxSeconds = 30)
        }
        // Scale the track's peak to the configured measurement level.
        val target = Math.pow(10.0, settings.measureLevelDb.value / 20.0).toFloat()
        var peak = 0f
        for (x in stimulus) peak = maxOf(peak, abs(x))
        // A near-silent track is left unscaled rather than being divided by a near-zero peak. The
        // decoded array is scaled in place.
        if (peak > 1e-6f) {
            val gain = target / peak
            for (i in stimulus.indices) stimulus[i] *= gain
        }
        val ctx = getApplication<Application>()
        val latencyOn = settings.pipeline.mode(PipelineStage.LATENCY_PROBE) != StageMode.OFF
        val routeKey = AudioIo.outputDeviceKey(ctx)
        val cache = settings.probeCache(routeKey)
        val cacheFresh = cache != null && System.currentTimeMillis() - cache.atMillis < CACHE_TTL_MS
        val fs = 48_000
        val probe = AtomicReference<LatencyProbe.Probe?>(null)
        probe.set(
            if (latencyOn) {
                _state.value = State.Running(Phase.PROBING, -1f)
                LatencyProbe.measure(ctx, settings.measureLevelDb.value.toFloat())
            } else null
        )
        probe.set(
            runLevelCheck(
                settings.pipeline.mode(PipelineStage.LEVEL_CHECK),
                probe.get(),
                { it.clipped },
                { it.snrDb },
                remeasure = MeasureViewModelProbeRemeasureClosure(this, ctx),
            )
        )
        probe.get()?.let { settings.setProbeCache(routeKey, it.latencySamples, it.snrDb) }
        val bluetooth = AudioIo.isBluetoothRoute(ctx)
        val latency: Int? = probe.get()?.latencySamples ?: if (latencyOn && cacheFresh) cache!!.latencySamples else null
        probeFellBack.value = latencyOn && latency == null && bluetooth
        val recordFor = if (latency != null) {
            // This is the sweep's formula with the track in place of the sweep. A 30 s track alone
            // is 1440000 samples.
            fs / 8 + latency + stimulus.size + (0.7 * fs).toInt() + (fs * 0.3).toInt()
        } else {
            stimulus.size + fs + (if (bluetooth) fs / 2 else 0)
        }
        val rec = AudioIo.playAndRecord(getApplication<Application>(), stimulus, recordFor) { f ->
            _state.value = State.Running(Phase.PLAYING, f)
        }
        _state.value = State.Running(Phase.ANALYZING, -1f)
        return withContext(
            Dispatchers.Default,
            MeasureViewModelRunMusicAnalysisClosure(rec, stimulus, cal, this, latency, probe, fs),
        )
    }

    /**
     * Level check: warns about clipping, a too-quiet input, or a low SNR (and always reports in ON
     * mode), then lets the user adjust the media volume and re-measure, proceed, or cancel.
     * Returns the last measurement, or null when there was nothing to check.
     */
    private suspend fun <T> runLevelCheck(
        levelMode: StageMode,
        initial: T?,
        isClipped: (T) -> Boolean,
        snrOf: (T) -> Float,
        tooQuiet: (T) -> Boolean = { false },
        remeasure: suspend () -> T?,
    ): T? {
        // With the check off, the initial value passes through untouched and no flag is raised.
        if (levelMode == StageMode.OFF) return initial
        // Nothing to judge: the unavailable flag is raised and null is returned.
        var current: T = initial ?: run {
            levelCheckUnavailable.value = true
            return null
        }
        var proceeded = false
        var attempts = 0
        // There are at most six rounds. If the sixth round ends in ADJUST_RETRY, the newest
        // re-measurement is returned without being judged.
        while (attempts < 6) {
            attempts++
            val clipped = isClipped(current)
            val decision = when {
                clipped -> askLevel(LevelPrompt(LevelPromptKind.CLIPPED, snrOf(current)))
                tooQuiet(current) -> askLevel(LevelPrompt(LevelPromptKind.TOO_QUIET, snrOf(current)))
                // ON mode reports before the SNR test, so LOW_SNR is only ever raised in AUTO.
                levelMode == StageMode.ON -> askLevel(LevelPrompt(LevelPromptKind.REPORT, snrOf(current)))
                snrOf(current) < MIN_LEVEL_SNR_DB -> askLevel(LevelPrompt(LevelPromptKind.LOW_SNR, snrOf(current)))
                else -> LevelDecision.PROCEED
            }
            when (decision) {
                LevelDecision.PROCEED -> {
                    proceeded = true
                    break
                }
                // This is the CancellationException that start() catches, so declining returns the
                // screen to Idle rather than Error.
                LevelDecision.CANCEL -> throw CancellationException("level check declined")
                LevelDecision.ADJUST_RETRY -> {
                    // Only clipping turns the volume down. Too quiet, low SNR and a plain report
                    // all turn it up by 15 % of the range.
                    adjustMediaVolume(if (clipped) -0.15f else 0.15f)
                    // A failed re-measurement drops the earlier result too, and the caller sees
                    // null.
                    current = remeasure() ?: run {
                        levelCheckUnavailable.value = true
                        return null
                    }
                }
            }
        }
        // Retries ran out while the input was still clipping.
        if (!proceeded && isClipped(current)) stillClipping.value = true
        return current
    }

    /** The modal level warning: what was found and the SNR measured with it. */
    class LevelPrompt(val kind: LevelPromptKind, val snrDb: Float)

    enum class LevelPromptKind { CLIPPED, LOW_SNR, TOO_QUIET, REPORT }

    /** Which of the level warning's three options the user picked (resolves [levelPrompt]). */
    enum class LevelDecision { ADJUST_RETRY, PROCEED, CANCEL }

    /** A passive recording together with its measured level. */
    internal class LevelSnapshot(
        val rec: FloatArray,
        val clipped: Boolean,
        val snrDb: Float,
        val tooQuiet: Boolean,
    )

    sealed interface State {
        data object Idle : State
        /**
         * progress is −1 for phases that report no fraction.
         */
        data class Running(val phase: Phase, val progress: Float, val sweepIndex: Int = 0, val sweepTotal: Int = 0) : State
        data class Done(val result: AnalysisResult) : State
        data class Error(val message: String, val cause: Exception? = null) : State
    }

    companion object {
        /**
         * 86400000 ms is 24 hours.
         */
        private const val CACHE_TTL_MS = 86_400_000L
        /**
         * The SNR threshold applies only in AUTO level-check mode.
         */
        private const val MIN_LEVEL_SNR_DB = 20f
    }
}
