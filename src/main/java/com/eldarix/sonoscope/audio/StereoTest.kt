/*
 * Measures stereo balance and relative polarity by playing one sweep on the left channel and then
 * the same sweep on the right, recording the result, and deconvolving it into an impulse response
 * with two main peaks. `run` repeats `single` and merges the per-run results: balance is averaged,
 * and polarity is decided by a vote weighted by confidence. `single` builds the interleaved
 * playback buffer, records through AudioIo, deconvolves in the frequency domain and locates both
 * peaks. It then derives balance, polarity and confidence from 512-sample windows centred on the
 * peaks.
 */
package com.eldarix.sonoscope.audio

import android.content.Context
import com.eldarix.sonoscope.dsp.Fft
import com.eldarix.sonoscope.dsp.SignalGenerator
import kotlin.math.absoluteValue
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * 立体声测试:检测声像平衡与相位极性。
 *
 * 做法:左右声道先后各播一段同样的指数扫频(中间隔 0.7s),录音后与逆扫频
 * 反卷积得到脉冲响应,其中出现两个主峰(左、右各一)。
 * - 两峰附近能量比 → 声像平衡
 * - 两峰符号与峰形互相关的符号 → 相位(两路同相/反相)
 * - 互相关归一化幅度 → 置信度
 */
object StereoTest {

    /**
     * Holds the result of one pass, or of several merged passes; `confidence` is clamped to 0..1
     * wherever it is produced.
     */
    class Result(
        val balanceDb: Float,   // 左-右 能量差(dB),>0 左更响
        val polarityMatched: Boolean, // true = 两路同相
        val confidence: Float,  // 置信度 0..1
    )

    /**
     * 重复测量 [repeats] 次:声像平衡取平均;极性按各次置信度加权投票,
     * 置信度取与多数极性一致的各次的平均值,再乘以多数一方所占的权重比例。
     */
    suspend fun run(
        context: Context,
        levelDb: Float,
        sweepSeconds: Double = 1.0,
        repeats: Int = 1,
        latencySamples: Int? = null,
        onProgress: (Float) -> Unit = {},
    ): Result {
        // Each pass reports progress p in 0..1, which is rescaled to (r + p) / repeats; for
        // example, with repeats = 2, pass r = 1 at p = 0.5 reports 0.75.
        val results = ArrayList<Result>(repeats)
        for (r in 0 until repeats) {
            results.add(single(context, levelDb, sweepSeconds, latencySamples) { p -> onProgress((r + p) / repeats) })
        }

        var balanceSum = 0.0f
        for (res in results) balanceSum += res.balanceDb
        val balanceDb = balanceSum / results.size

        var matchedWeight = 0.0f
        var invertedWeight = 0.0f
        for (res in results) {
            if (res.polarityMatched) {
                matchedWeight += res.confidence
            } else {
                invertedWeight += res.confidence
            }
        }
        // A tie in weight, including all-zero confidences, resolves to in-phase.
        val polarity = matchedWeight >= invertedWeight

        val agreeing = results.filter { it.polarityMatched == polarity }
        var confSum = 0.0f
        for (res in agreeing) confSum += res.confidence
        val avgConf = if (agreeing.isEmpty()) 0.0f else confSum / agreeing.size

        val weightSum = matchedWeight + invertedWeight
        // Example: matched confidences 0.8 and 0.6 and one inverted 0.2 give in-phase, avgConf 0.7
        // and a weight share of 1.4 / 1.6 = 0.875, so confidence is about 0.61.
        val confidence = if (weightSum > 0.0f) avgConf * (max(matchedWeight, invertedWeight) / weightSum) else avgConf
        return Result(balanceDb, polarity, confidence.coerceIn(0.0f, 1.0f))
    }

    private suspend fun single(
        context: Context,
        levelDb: Float,
        sweepSeconds: Double,
        latencySamples: Int?,
        onProgress: (Float) -> Unit,
    ): Result {
        val sampleRate = 48000
        val preRollSec = 0.3
        val avgSec = 0.7

        // Converts dB to linear amplitude; for example, -6 dB gives about 0.50.
        val amp = 10.0.pow((levelDb / 20.0)).toFloat()
        val sweep = SignalGenerator.expSweep(
            sampleRate, sweepSeconds, 100.0, 10000.0, amp
        )
        val n = sweep.samples.size
        val pre = (preRollSec * sampleRate).toInt()
        val avg = (avgSec * sampleRate).toInt()
        val leftStart = pre
        // The left sweep starts after the 0.3 s pre-roll (14400 samples). The right sweep starts
        // one sweep length plus 33600 samples later, and the same gap is left after it.
        val rightStart = pre + n + avg
        val total = rightStart + n + avg

        // 交错立体声:偶数下标为左声道,奇数下标为右声道
        val stereo = FloatArray(total * 2)
        for (i in 0 until n) {
            stereo[(leftStart + i) * 2] = sweep.samples[i]
        }
        for (i in 0 until n) {
            stereo[(rightStart + i) * 2 + 1] = sweep.samples[i]
        }
        // 录音在播放结束后多录的长度:已知延迟时按延迟加余量,否则按固定余量(蓝牙更长)
        val tailSamples = if (latencySamples != null) {
            // With a known latency, recording runs for latency plus the gap plus the pre-roll
            // beyond the playback length.
            latencySamples + avg + pre
        } else {
            48000 + (if (AudioIo.isBluetoothRoute(context)) 24000 else 0)
        }
        // Index positions in `rec` are later treated as sample offsets from the start of playback.
        val rec = AudioIo.playAndRecord(context, stereo, total + tailSamples, 2, onProgress)

        fun energyAround(x: FloatArray, center: Int, radius: Int = 256): Float {
            var e = 0.0f
            for (i in max(0, center - radius)..min(x.size - 1, center + radius)) {
                e += x[i] * x[i]
            }
            return e
        }

        // 频域反卷积:录音 × 逆扫频 → 脉冲响应
        val m = Fft.nextPow2(rec.size + sweep.inverse.size - 1)
        val invRe = FloatArray(m)
        sweep.inverse.copyInto(invRe)
        val invIm = FloatArray(m)
        Fft.fft(invRe, invIm)
        val recRe = FloatArray(m)
        rec.copyInto(recRe)
        val recIm = FloatArray(m)
        Fft.fft(recRe, recIm)
        // This is a complex multiply of the recording spectrum by the inverse-sweep spectrum, and
        // the product is written in place.
        for (i in 0 until m) {
            val ar = recRe[i]
            val ai = recIm[i]
            recRe[i] = invRe[i] * ar - invIm[i] * ai
            recIm[i] = ar * invIm[i] + ai * invRe[i]
        }
        Fft.fft(recRe, recIm, true)
        val ir = recRe

        // 第一个主峰:整段响应中的最大绝对值
        val spacing = n + avg
        val searchEnd = min(m, rec.size)
        var firstPeak = 0.0f
        var firstAt = 0
        for (i in 0 until searchEnd) {
            val a = ir[i].absoluteValue
            if (a > firstPeak) {
                firstAt = i
                firstPeak = a
            }
        }

        // 另一声道的峰与第一峰相隔一个扫频间距,取能量更大的一侧,再在附近细找峰值
        var secondAt = firstAt + spacing
        val minusAt = firstAt - spacing
        // Whichever neighbour holds more energy within ±2400 samples is chosen; on a tie, the
        // later side is kept. Out-of-range parts of the window are clipped.
        if (!(energyAround(ir, secondAt, 2400) >= energyAround(ir, minusAt, 2400))) {
            secondAt = minusAt
        }
        val lo = max(0, secondAt - 2400)
        val hi = min(m - 1, secondAt + 2400)
        var secondPeak = 0.0f
        for (i in lo..hi) {
            val a = ir[i].absoluteValue
            if (a > secondPeak) {
                secondAt = i
                secondPeak = a
            }
        }

        // The earlier peak corresponds to the left sweep, which plays first, so it is treated as
        // left regardless of which peak was strongest.
        val earlyAt = min(firstAt, secondAt)
        val lateAt = max(firstAt, secondAt)
        // Each window spans 256 samples either side of its peak, and is zero-filled outside the
        // response.
        val early = FloatArray(512)
        for (i in 0 until 512) {
            val j = earlyAt - 256 + i
            early[i] = if (j >= 0 && j < m) ir[j] else 0.0f
        }
        val late = FloatArray(512)
        for (i in 0 until 512) {
            val j = lateAt - 256 + i
            late[i] = if (j >= 0 && j < m) ir[j] else 0.0f
        }
        var earlyEnergy = 0.0f
        for (i in 0 until 512) {
            val v = early[i]
            earlyEnergy += v * v
        }
        var lateEnergy = 0.0f
        for (i in 0 until 512) {
            val v = late[i]
            lateEnergy += v * v
        }
        // Example: early energy twice the late energy gives 10·log10(2) ≈ +3.01 dB. The 1e-12
        // terms keep silent windows finite.
        val balanceDb = log10((earlyEnergy + 1e-12f) / (lateEnergy + 1e-12f)) * 10.0f

        // 极性判断一:两主峰处的符号
        val earlySign = sign(if (earlyAt >= 0 && earlyAt < m) ir[earlyAt] else 0.0f)
        // A zero sample at the early peak always counts as inverted by this test.
        val peakPolarity = earlySign == sign(if (lateAt >= 0 && lateAt < m) ir[lateAt] else 0.0f) && earlySign != 0.0f

        // 极性判断二:两峰窗口在 ±96 点内的互相关,取绝对值最大者
        var bestCorr = 0.0f
        // Lags cover ±96 samples to tolerate small misalignment between the two peak shapes; only
        // the overlapping part of the windows is summed.
        for (lag in -96..96) {
            var s = 0.0f
            for (i in 0 until 512) {
                val j = i + lag
                if (j >= 0 && j < 512) {
                    s += early[i] * late[j]
                }
            }
            // This keeps the signed sum of largest magnitude; on equal magnitudes, the first lag
            // found wins.
            if (bestCorr.absoluteValue > 0.0f || s.absoluteValue > 0.0f) {
                if (s.absoluteValue > bestCorr.absoluteValue) {
                    bestCorr = s
                }
            }
        }
        // Normalising by the geometric mean of the window energies yields a correlation
        // coefficient.
        var confidence = (bestCorr.absoluteValue / (sqrt(earlyEnergy * lateEnergy) + 1e-12f)).coerceIn(0.0f, 1.0f)
        var polarity = bestCorr >= 0.0f
        // 两种判断不一致:相关性足够强时信互相关,否则信峰值符号,并降低置信度
        if (peakPolarity != polarity) {
            // Example: a coefficient of 0.6 keeps the correlation's polarity and drops confidence
            // to 0.24, while 0.3 switches to the peak-sign result with 0.12.
            polarity = if (confidence >= 0.5f) polarity else peakPolarity
            confidence *= 0.4f
        }
        // 第二峰相对第一峰过弱时,置信度封顶
        val finalConfidence =
            if ((secondPeak / (firstPeak + 1e-12f)).coerceIn(0.0f, 1.0f) < 0.05f) min(confidence, 0.2f) else confidence
        return Result(balanceDb, polarity, finalConfidence)
    }
}
