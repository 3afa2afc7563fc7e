/*
 * Runs a timed measurement: start plays pink noise while MicAnalyzer delivers per-frame band
 * levels, which are power-averaged into averageDb and level-checked once. A one-second timer calls
 * finish at MAX_SECONDS, moving to RESULT only if any frame arrived, while abort stops without a
 * result. resultCurve and save then turn the average into a stored curve.
 */
package com.eldarix.sonoscope.ui.screens

import android.app.Application
import android.content.Context
import android.media.AudioManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldarix.sonoscope.audio.ContinuousPlayer
import com.eldarix.sonoscope.audio.MicAnalyzer
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.data.SavedMeasurement
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import com.eldarix.sonoscope.dsp.SignalGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * MMM 测量向导的状态机：
 * 连续粉噪发声 + 并行采集 → 平均最多 [MAX_SECONDS] 秒 → 结果。可随时中止。
 */
class MmmViewModel(app: Application) : AndroidViewModel(app) {

    enum class Step { INTRO, MEASURE, RESULT }
    enum class LevelWarn { CLIP, QUIET }

    private val analyzer = MicAnalyzer(app)
    private val player = ContinuousPlayer(app)
    private val store = MeasurementStore(app)

    val step = MutableStateFlow(Step.INTRO)
    /** 已测量秒数（到 MAX_SECONDS 自动停）。 */
    val elapsedSec = MutableStateFlow(0)
    /** 当前帧各频带 dBFS（仪表数字用）。 */
    val currentDb = MutableStateFlow<FloatArray?>(null)
    /** 能量平均谱（dBFS，MicAnalyzer.BAND_CENTERS 各点）。 */
    val averageDb = MutableStateFlow<FloatArray?>(null)
    val micError: StateFlow<Boolean> = analyzer.micError

    /**
     * 测量中电平提示：削顶 / 过低。
     * 只提示，不中断测量。
     */
    val levelWarn = MutableStateFlow<LevelWarn?>(null)

    /** 提示里"立刻调整"：把媒体音量下调/上调最大音量的 15%（不弹系统音量条）。 */
    fun fixLevel(down: Boolean) {
        val am = getApplication<Application>().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Steps by 15% of max, rounded and clamped to 0..max: with max 15 and current 10, down
        // gives 10 - 2.25 = 7.75, stored as 8.
        val next = (am.getStreamVolume(AudioManager.STREAM_MUSIC) + max * if (down) -0.15f else 0.15f)
            .roundToInt().coerceIn(0, max)
        // Any exception from setStreamVolume is swallowed, and the warning is cleared whether or
        // not the volume changed.
        runCatching { am.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0) }
        levelWarn.value = null
    }
    fun dismissLevelWarn() { levelWarn.value = null }

    /**
     * Running sum of linear band power over every frame of the current measurement; averageDb is
     * derived from it and hops.
     */
    private val sumPower = DoubleArray(MicAnalyzer.BAND_CENTERS.size)
    private var hops = 0
    private var levelChecked = false  // 每次测量只判一次电平
    private var timer: Job? = null

    fun start() {
        // A second call while measuring cannot reset the sums or launch a second timer.
        if (step.value == Step.MEASURE) return
        sumPower.fill(0.0); hops = 0; levelChecked = false
        levelWarn.value = null
        elapsedSec.value = 0; currentDb.value = null; averageDb.value = null
        // Runs once per analyzer frame; averaging in linear power means frames at -10 and -20 dB
        // give 10·log10(0.055) ≈ -12.6 dB, not -15, and 1e-12 keeps log10 finite at zero power.
        analyzer.onBands = { db ->
            for (i in db.indices) sumPower[i] += 10.0.pow(db[i] / 10.0)
            hops++
            currentDb.value = db.copyOf()
            averageDb.value = FloatArray(db.size) { i ->
                (10.0 * log10(sumPower[i] / hops + 1e-12)).toFloat()
            }
            // 电平自检：累计 24 帧后按当前帧总能量判一次。
            if (!levelChecked && hops >= 24) {
                levelChecked = true
                // Frame level sums the powers of all bands, so it can exceed any single band; the
                // result only sets a warning and never stops the run.
                val frameDb = 10.0 * log10(db.sumOf { 10.0.pow(it / 10.0) } + 1e-12)
                levelWarn.value = when {
                    frameDb > -1.0 -> LevelWarn.CLIP
                    frameDb < -55.0 -> LevelWarn.QUIET
                    else -> null
                }
            }
        }
        player.type = SignalGenerator.Continuous.Type.PINK
        player.amplitude = 10.0.pow(-0.6).toFloat()   // 约 -12 dBFS
        player.start()
        analyzer.start(viewModelScope)
        step.value = Step.MEASURE
        // Counts whole seconds and calls finish itself at MAX_SECONDS; finish and abort cancel it
        // earlier.
        timer = viewModelScope.launch {
            while (elapsedSec.value < MAX_SECONDS) {
                delay(1000); elapsedSec.value++
            }
            finish()
        }
    }

    /** 结束测量：有平均数据就出结果，否则回 INTRO。 */
    fun finish() {
        timer?.cancel(); timer = null
        // Clearing onBands stops further accumulation, so averageDb stays at the value from the
        // last frame received.
        player.stop(); analyzer.stop(); analyzer.onBands = null
        step.value = if (averageDb.value != null) Step.RESULT else Step.INTRO
    }

    /** 中止：停止发声与采集，测量中则回 INTRO。 */
    fun abort() {
        timer?.cancel(); timer = null
        player.stop(); analyzer.stop(); analyzer.onBands = null
        // From RESULT the step is left unchanged, so aborting after finishing keeps the result.
        if (step.value == Step.MEASURE) step.value = Step.INTRO
    }

    override fun onCleared() = abort()

    companion object { const val MAX_SECONDS = 45 }

    /**
     * 把平均谱按对数频率插值到 [ResponseAnalyzer.logFreqs] 的 240 点网格，
     * 再减去 500~2000 Hz 内的均值。尚无平均谱时返回 null。
     */
    fun resultCurve(): FloatArray? {
        val avg = averageDb.value ?: return null
        val centers = MicAnalyzer.BAND_CENTERS
        val curve = FloatArray(ResponseAnalyzer.POINTS) { i ->
            val f = ResponseAnalyzer.logFreqs[i]
            when {
                f <= centers.first() -> avg.first()
                f >= centers.last() -> avg.last()
                else -> {
                    // Finds the first center not below f; the guards above keep f strictly inside
                    // the range, so with ascending centers hi stays in bounds. Between 500 and
                    // 1000 Hz, f = 707 gives t = ln(1.414)/ln(2) ≈ 0.5.
                    var hi = 1
                    while (centers[hi] < f) hi++
                    val lo = hi - 1
                    val t = ln(f / centers[lo]) / ln(centers[hi] / centers[lo])
                    avg[lo] * (1f - t) + avg[hi] * t
                }
            }
        }
        var sum = 0f
        var n = 0
        for (i in 0 until ResponseAnalyzer.POINTS) {
            val f = ResponseAnalyzer.logFreqs[i]
            if (f in 500f..2000f) {
                sum += curve[i]
                n++
            }
        }
        // With no grid point in 500..2000 Hz the curve is left unshifted; otherwise that band
        // averages to 0 dB.
        val mean = if (n > 0) sum / n else 0f
        for (i in 0 until ResponseAnalyzer.POINTS) curve[i] -= mean
        return curve
    }

    /** 把曲线作为 "mmm" 测量保存（IO 线程）。 */
    suspend fun save(name: String, curve: FloatArray): SavedMeasurement = withContext(Dispatchers.IO) {
        store.save(name, ResponseAnalyzer.fromSpectrum(curve, "mmm", null, null, 48000))
    }
}
