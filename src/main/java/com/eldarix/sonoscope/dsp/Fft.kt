package com.eldarix.sonoscope.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** In-place radix-2 complex FFT on float arrays. */
object Fft {
    /** Smallest power of two ≥ [n]. */
    fun nextPow2(n: Int): Int {
        var p = 1
        while (p < n) p = p shl 1
        return p
    }

    /**
     * Transforms ([re], [im]) in place; the size must be a power of two. The forward transform is
     * unnormalised with kernel e^(-i·2πkn/N); the [inverse] one uses e^(+i) and divides by N.
     */
    fun fft(re: FloatArray, im: FloatArray, inverse: Boolean = false) {
        val n = re.size
        require(n == im.size && n and (n - 1) == 0) { "FFT size must be a power of two" }
        // Bit-reversal permutation.
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }
        val sign = if (inverse) 1.0 else -1.0
        var len = 2
        while (len <= n) {
            val ang = sign * 2.0 * PI / len
            val half = len / 2
            for (k in 0 until half) {
                val wr = cos(ang * k).toFloat(); val wi = sin(ang * k).toFloat()
                var i = k
                while (i < n) {
                    val a = i + half
                    val xr = re[a] * wr - im[a] * wi
                    val xi = re[a] * wi + im[a] * wr
                    re[a] = re[i] - xr; im[a] = im[i] - xi
                    re[i] += xr; im[i] += xi
                    i += len
                }
            }
            len = len shl 1
        }
        if (inverse) {
            val s = 1f / n
            for (i in 0 until n) { re[i] *= s; im[i] *= s }
        }
    }
}
