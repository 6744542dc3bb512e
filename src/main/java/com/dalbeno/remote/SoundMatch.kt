/*
 * Compares a reference recording with a user's voice and builds a JSON vox configuration that
 * makes the user sound like the reference. In match, both signals go through ltasDb; the clamped
 * and smoothed difference goes to fitEq, which fits five EQ gains and a low cut. echo looks for a
 * repeat delay in the reference, and pitchStyle classifies how tightly it sits on the semitone
 * grid. featuresOf measures the reference's dynamics, and revSearch runs the user signal through
 * KaraokeFx for each compressor and reverb grid point, keeping the closest match. The analysis
 * assumes input at R Hz, which resample produces.
 */
package com.dalbeno.remote

import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Điều chỉnh âm theo bản tham chiếu:
 *  - LTAS theo 24 thùng 1/3 octave, lấy hiệu tham chiếu − người dùng, làm mượt 3 tap.
 *  - EQ 5 dải (4 peaking + high shelf, kèm LowCut) fit bằng Gauss–Newton trên đường cong dB
 *    của chuỗi biquad RBJ; trọng số dải 300–4000 Hz ×2; duyệt lưới tần số các dải.
 *  - Đo động lực (spread/fill/đuôi/RT) của bản tham chiếu, tìm comp×reverb×reverbtail cho
 *    giọng người dùng có chỉ số gần nhất.
 *  - Echo: tự tương quan của phổ đã làm phẳng, lấy đỉnh trong khoảng trễ 60–460 ms.
 *  - Autotune: độ lệch trung bình so với lưới semitone + dao động cục bộ → robot/strong/
 *    natural/off.
 */
object SoundMatch {
    /**
     * Sample rate every analysis step assumes. FFT bin k sits at k·R/N Hz, a spacing of about
     * 10.77 Hz when N is 2048.
     */
    const val R = 22050
    private const val N = 2048
    /**
     * A hop of 512 gives 75% overlap between 2048-sample frames.
     */
    private const val HOP = N / 4
    // 24 thùng 1/3 octave quanh 1 kHz.
    private val BANDS = DoubleArray(24) { 2.0.pow((it - 13) / 3.0) * 1000.0 }
    /**
     * LM, MM, HM and HI are the candidate centre frequencies for EQ bands 1 to 4. Band 0 is fixed
     * at 60 Hz, so fitEq tries 3·3·3·2 = 54 combinations.
     */
    private val LM = doubleArrayOf(250.0, 350.0, 500.0)
    private val MM = doubleArrayOf(800.0, 1000.0, 1500.0)
    private val HM = doubleArrayOf(2500.0, 3000.0, 4000.0)
    private val HI = doubleArrayOf(6000.0, 8000.0)
    /**
     * Lower gain limit in dB for each of the five bands. The upper limit is 12 dB for all of them.
     */
    private val GLO = doubleArrayOf(-15.0, -12.0, -12.0, -12.0, -12.0)
    /**
     * A level of 0 in REVL is tried with a single tail of 2.5 s. One search therefore runs 4·(1 +
     * 3·5) = 64 simulations, which is why match uses 64 and 133 for its progress totals.
     */
    private val COMP = floatArrayOf(0.1f, 0.4f, 0.7f, 1.0f)
    private val REVL = floatArrayOf(0.0f, 0.25f, 0.5f, 0.8f)
    private val TAIL = floatArrayOf(1.2f, 2.0f, 3.0f, 4.5f, 6.0f)

    /**
     * FFT Cooley–Tukey radix-2 tại chỗ.
     */
    fun fft(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        // n must be a power of two and both arrays must have the same length, or the bit-reversal
        // and butterfly indexing break.
        val n = re.size
        var j = 0
        // Bit-reversal permutation: j is kept as the reversed index of i by carrying the increment
        // down from the top bit. Each pair is swapped only once, when i < j.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            // Negative exponent for the forward transform. The inverse does not divide by n; echo
            // divides by lag 0, so that scale cancels.
            val ang = 2.0 * Math.PI / len * if (inverse) 1 else -1
            val wc = cos(ang)
            val ws = sin(ang)
            for (i in 0 until n step len) {
                var wr = 1.0
                var wi = 0.0
                val half = len / 2
                for (k in 0 until half) {
                    val ur = re[i + k]
                    val ui = im[i + k]
                    val vr = re[i + k + half] * wr - im[i + k + half] * wi
                    val vi = re[i + k + half] * wi + im[i + k + half] * wr
                    re[i + k + half] = ur - vr
                    im[i + k + half] = ui - vi
                    re[i + k] = ur + vr
                    im[i + k] = ui + vi
                    // Rotates the twiddle by e^(i·ang) through a complex multiply, instead of
                    // calling cos and sin for every k.
                    val nwr = wr * wc - wi * ws
                    wi = wr * ws + wi * wc
                    wr = nwr
                }
            }
            len = len shl 1
        }
    }

    /**
     * Phân vị kiểu numpy (nội suy tuyến tính) trên chuỗi.
     */
    fun pct(v: DoubleArray, p: Double): Double {
        // An empty input gives 0 rather than throwing.
        if (v.isEmpty()) return 0.0
        val s = v.sortedArray()
        // Linear interpolation between neighbours. For example, with 5 values and p = 90, pos =
        // 3.6, so the result is s[3] + 0.6·(s[4] − s[3]).
        val pos = (s.size - 1) * p / 100.0
        val lo = pos.toInt()
        val hi = min(lo + 1, s.size - 1)
        return s[lo] + (s[hi] - s[lo]) * (pos - lo)
    }

    /**
     * LTAS trung bình công suất (N=2048, hop 512, Hann), chỉ lấy khung trong 30 dB so với khung
     * to nhất → công suất trung bình theo từng thùng 1/3 octave, trừ mean 300–3000 Hz.
     */
    fun ltasDb(x: FloatArray): DoubleArray {
        // Periodic Hann window: it divides by N, not N−1.
        val win = DoubleArray(N) { 0.5 - 0.5 * cos(2 * Math.PI * it / N) }
        val frames = ArrayList<DoubleArray>()
        val envDb = ArrayList<Double>()
        val re = DoubleArray(N)
        val im = DoubleArray(N)
        var start = 0
        // Samples past the last full frame are ignored. An input shorter than N yields no frames,
        // and every band then comes out as 0 dB after normalisation.
        while (start + N <= x.size) {
            for (i in 0 until N) {
                re[i] = x[start + i] * win[i]
                im[i] = 0.0
            }
            fft(re, im, false)
            // One-sided power spectrum covering bins 0..N/2.
            val mag = DoubleArray(N / 2 + 1) { re[it] * re[it] + im[it] * im[it] }
            frames.add(mag)
            envDb.add(10 * log10(mag.sum() + 1e-12))
            start += HOP
        }
        // Frames quieter than 30 dB below the loudest frame are skipped as pauses. The threshold
        // never drops below −100 dB.
        val thr = max((envDb.maxOrNull() ?: 0.0) - 30.0, -100.0)
        val pow = DoubleArray(N / 2 + 1)
        var kept = 0
        for (i in frames.indices) {
            if (envDb[i] > thr) {
                kept++
                for (k in pow.indices) pow[k] += frames[i][k]
            }
        }
        // Digital silence gives frames at about −120 dB, below the −100 dB floor. Every frame is
        // then averaged instead, and kept is at least 1 to avoid dividing by zero.
        if (kept == 0) {
            for (f in frames) for (k in pow.indices) pow[k] += f[k]
            kept = max(1, frames.size)
        }
        for (k in pow.indices) pow[k] /= kept
        val base = DoubleArray(BANDS.size)
        for (b in BANDS.indices) {
            val kf = BANDS[b]
            // Band edges are ±1/6 octave, so the 1000 Hz band spans about 891 to 1122 Hz, using
            // half-open [flo, fhi) bin membership.
            val flo = kf * 2.0.pow(-1.0 / 6.0)
            val fhi = kf * 2.0.pow(1.0 / 6.0)
            var e = 0.0
            var c = 0
            for (k in 0..N / 2) {
                val ff = k.toDouble() * R / N
                if (ff >= flo && ff < fhi) { e += pow[k]; c++ }
            }
            // If no bin lands inside a band, the bin or bins nearest the centre are used. Two
            // equally distant bins are both counted.
            if (c == 0) {
                val idx = (0..N / 2).minByOrNull { abs(it.toDouble() * R / N - kf) }!!
                for (k in 0..N / 2) {
                    val fk = k.toDouble() * R / N
                    if (abs(fk - kf) == abs(idx.toDouble() * R / N - kf)) { e += pow[k]; c++ }
                }
            }
            // Average power per bin in the band, in dB. The 1e-20 floor keeps log10 finite.
            base[b] = 10 * log10(e / c + 1e-20)
        }
        var bs = 0.0
        var bn = 0
        // Bands 8 to 17 (about 315 to 2520 Hz) fall in 300–3000 Hz. Subtracting their mean removes
        // the overall level difference between recordings.
        for (b in BANDS.indices) if (BANDS[b] in 300.0..3000.0) { bs += base[b]; bn++ }
        val mu = bs / bn
        return DoubleArray(BANDS.size) { base[it] - mu }
    }

    // Đáp ứng dB của một biquad RBJ tại tần số f.
    private fun respDb(type: Int, gain: Double, f0: Double, f: Double): Double {
        // The centre frequency is clamped to 90% of Nyquist (9922.5 Hz) to keep w0 below π.
        val w0 = 2.0 * Math.PI * minOf(f0, R / 2.0 * 0.9) / R
        val cosw0 = cos(w0)
        val sinw0 = sin(w0)
        // Type 1 is a high shelf, type 2 is a high-pass whose gain argument is ignored, and
        // anything else is a peaking filter.
        val coef = when (type) {
            1 -> { // highshelf, slope S=1
                val A = 10.0.pow(gain / 40.0)
                val alpha = sqrt(A) * sinw0 * sqrt(2.0)
                val b0 = A * ((A + 1) + (A - 1) * cosw0 + alpha)
                val b1 = -2 * A * ((A - 1) + (A + 1) * cosw0)
                val b2 = A * ((A + 1) + (A - 1) * cosw0 - alpha)
                doubleArrayOf(
                    b0, b1, b2,
                    (A + 1) - (A - 1) * cosw0 + alpha,
                    2 * ((A - 1) - (A + 1) * cosw0),
                    (A + 1) - (A - 1) * cosw0 - alpha
                )
            }
            2 -> { // highpass, Q ≈ 0.707
                val alpha = sinw0 / 1.4142
                val b0 = (1 + cosw0) / 2
                doubleArrayOf(
                    b0, -(1 + cosw0), b0, 1 + alpha,
                    -2 * cosw0, 1 - alpha
                )
            }
            else -> { // peaking, Q=1
                val A = 10.0.pow(gain / 40.0)
                val alpha = sinw0 / 2
                doubleArrayOf(
                    1 + alpha * A, -2 * cosw0, 1 - alpha * A,
                    1 + alpha / A, -2 * cosw0, 1 - alpha / A
                )
            }
        }
        val b0 = coef[0]
        val b1 = coef[1]
        val b2 = coef[2]
        val a0 = coef[3]
        val a1 = coef[4]
        val a2 = coef[5]
        val w = 2.0 * Math.PI * f / R
        // H(e^-jw) = (b0 + b1·e^-jw + b2·e^-2jw) / (a0 + a1·e^-jw + a2·e^-2jw)
        val numRe = b0 + cos(w) * b1 + cos(2 * w) * b2
        val numIm = -(b1 * sin(w) + b2 * sin(2 * w))
        val denRe = a0 + cos(w) * a1 + cos(2 * w) * a2
        val denIm = -(a1 * sin(w) + a2 * sin(2 * w))
        // |H|² as the ratio of squared magnitudes. a0 does not need normalising because it appears
        // only in the denominator of the same ratio.
        val mag2 = (numRe * numRe + numIm * numIm) /
                (denRe * denRe + denIm * denIm)
        return 10 * log10(mag2)
    }

    /**
     * Magnitudes of cascaded filters multiply, so their dB responses add. Bands 0 to 3 are peaking
     * filters, band 4 is the high shelf, and the high-pass is added only when cut > 0.
     */
    private fun chainDb(g: DoubleArray, fr: DoubleArray, cut: Int): DoubleArray {
        return DoubleArray(BANDS.size) { b ->
            var resp = 0.0
            for (k in 0 until 5) {
                resp += respDb(if (k == 4) 1 else 0, g[k], fr[k], BANDS[b])
            }
            if (cut > 0) resp += respDb(2, 0.0, cut.toDouble(), BANDS[b])
            resp
        }
    }

    // Giải hệ n×n bằng khử Gauss–Jordan với chọn trục lớn nhất.
    private fun solve(a: Array<DoubleArray>, b: DoubleArray): DoubleArray {
        val n = b.size
        // Works on an augmented copy, so the caller's matrix and vector are left unchanged.
        val m = Array(n) { r -> DoubleArray(n + 1) { c -> if (c < n) a[r][c] else b[r] } }
        for (col in 0 until n) {
            var piv = col
            for (r in col until n) if (abs(m[r][col]) > abs(m[piv][col])) piv = r
            // Swaps the pivot row into place using the also idiom.
            m[col] = m[piv].also { m[piv] = m[col] }
            // A near-zero pivot column is skipped. In the last line, its unknown then comes out as
            // 0, so that gain is left unchanged in this step.
            if (abs(m[col][col]) < 1e-12) continue
            for (r in 0 until n) {
                if (r == col) continue
                val f = m[r][col] / m[col][col]
                for (c in col..n) m[r][c] -= f * m[col][c]
            }
        }
        return DoubleArray(n) { i -> if (abs(m[i][i]) > 1e-12) m[i][n] / m[i][i] else 0.0 }
    }

    /**
     * cut is the high-pass frequency in Hz or 0, g holds gains in dB, fr holds centre frequencies
     * in Hz, and err is the fit error.
     */
    class Eq(val cut: Int, val g: DoubleArray, val fr: DoubleArray, val err: Double)

    /**
     * Fit 5 dải trên grid lowMid×loMid×hiMid×pres: Gauss–Newton ×4 từ 0 dB, clamp GLO–12,
     * snap 0.5 dB, lỗi = RMS trọng số (dải 300–4000 Hz ×2).
     */
    fun fitEq(d: DoubleArray): Eq {
        /**
         * Bands from 300 to 4000 Hz (indices 8 to 19) weigh 2 and the other 12 bands weigh 1, so
         * the weights sum to 36.
         */
        val wt = DoubleArray(BANDS.size) { if (BANDS[it] in 300.0..4000.0) 2.0 else 1.0 }
        var lowAvg = 0.0
        var lowN = 0
        /**
         * Only bands 0 to 2 (about 50, 63 and 79 Hz) are at or below 80 Hz.
         */
        for (k in BANDS.indices) if (BANDS[k] <= 80) { lowAvg += d[k]; lowN++ }
        lowAvg /= lowN
        /**
         * d is reference minus user, so a strongly negative low end calls for a low cut. For
         * example, lowAvg −9 gives 80 Hz and −13 gives 120 Hz.
         */
        val cut = if (lowAvg < -12) 120 else if (lowAvg < -6) 80 else 0
        var best: Eq? = null
        /**
         * Each frequency combination is fitted independently, starting from 0 dB gains, and the
         * lowest weighted squared error wins. A strict < keeps the first combination on a tie.
         */
        for (fLow in LM) for (fLoMid in MM) for (fHiMid in HM) for (fPres in HI) {
            val fr = doubleArrayOf(60.0, fLow, fLoMid, fHiMid, fPres)
            val g = DoubleArray(5)
            repeat(4) {
                val base = chainDb(g, fr, cut)
                // Forward-difference Jacobian: the change in each band's dB response when one gain
                // is raised by 1 dB.
                val jac = Array(5) { k ->
                    val gk = g.copyOf(); gk[k] += 1.0
                    val t2 = chainDb(gk, fr, cut)
                    DoubleArray(BANDS.size) { b -> t2[b] - base[b] }
                }
                val ata = Array(5) { i ->
                    DoubleArray(5) { j ->
                        var s = 0.0
                        for (b in BANDS.indices) s += wt[b] * jac[i][b] * jac[j][b]
                        // Adding 0.02 to the diagonal damps the step and keeps the normal matrix
                        // invertible when a band barely affects the curve.
                        s + if (i == j) 0.02 else 0.0
                    }
                }
                val atb = DoubleArray(5) { i ->
                    var s = 0.0
                    // Weighted residual projected onto each gain, giving the right-hand side
                    // Jᵀ·W·(d − current).
                    for (b in BANDS.indices) s += wt[b] * jac[i][b] * (d[b] - base[b])
                    s
                }
                val dg = solve(ata, atb)
                for (k in 0 until 5) g[k] = minOf(12.0, maxOf(GLO[k], g[k] + dg[k]))
            }
            // Rounds to the nearest 0.5 dB, so 3.2 becomes 3.0 and 3.26 becomes 3.5. The clamp
            // limits are multiples of 0.5, so rounding stays inside them.
            for (k in 0 until 5) g[k] = floor(g[k] * 2 + 0.5) / 2
            val errc = chainDb(g, fr, cut)
            var err = 0.0
            for (b in BANDS.indices) err += wt[b] * (d[b] - errc[b]) * (d[b] - errc[b])
            if (best == null || err < best.err) best = Eq(cut, g.copyOf(), fr.copyOf(), err)
        }
        /**
         * Converts the weighted sum of squares into a weighted RMS in dB by dividing by the weight
         * total.
         */
        return Eq(best!!.cut, best.g, best.fr, sqrt(best.err / wt.sum()))
    }

    // --- phần động lực học ---------------------------------------------------------------

    private fun envDb(x: FloatArray, win: Int, hop: Int): DoubleArray {
        // Frames that would run past the end are dropped, and a signal shorter than win yields an
        // empty array.
        val frames = max(0, (x.size - win) / hop + 1)
        val out = DoubleArray(frames)
        for (i in 0 until frames) {
            var e = 0.0
            for (k in 0 until win) {
                val s = x[i * hop + k].toDouble()
                e += s * s
            }
            // RMS level in dB. The 1e-7 floor maps silence to −140 dB.
            out[i] = 20 * log10(sqrt(e / win) + 1e-7)
        }
        return out
    }

    /**
     * spread = p90−p10 của phần > −30 dB từ đỉnh.
     */
    private fun spread(x: FloatArray): Double {
        // Windows are about 50 ms with a 25 ms hop at 22050 Hz.
        val env = envDb(x, 1102, 551)
        // Returns 12 dB when there are no frames, or fewer than 10 frames within 30 dB of the
        // peak.
        if (env.isEmpty()) return 12.0
        val top = env.maxOrNull()!!
        val keep = env.filter { it > top - 30 }.toDoubleArray()
        if (keep.size < 10) return 12.0
        return pct(keep, 90.0) - pct(keep, 10.0)
    }

    /**
     * Điểm tắt tiếng: RT60 = median(−60/độ dốc) của ≥8 khung/lần tắt, và đuôi = trung bình
     * khung 8–30 sau điểm tắt − trung bình 20 khung trước. Chỉ lấy lần tắt có mức trước đó
     * trong 22 dB so với đỉnh.
     */
    fun tails(x: FloatArray): DoubleArray {
        // Windows are 20 ms with a hop of about 10 ms. The later 0.01 factor treats each frame
        // step as 0.01 s.
        val hop = 220
        val env = envDb(x, 441, hop)
        val n = env.size
        // Needs at least 100 frames, about 1 s. Otherwise it returns rt 0 and a NaN tail.
        if (n < 100) return doubleArrayOf(0.0, Double.NaN)
        val top = env.maxOrNull()!!
        // The 5th percentile of frame levels serves as the noise floor.
        val noise = pct(env, 5.0)
        val rt = ArrayList<Double>()
        val dec = ArrayList<Double>()
        var i = 20
        while (i < n - 40) {
            val before = env.slice(i - 20 until i).average()
            val post30 = env.slice(i until i + 30).average()
            // Frame i is accepted as a note ending only if several conditions hold. The preceding
            // 20 frames average within 22 dB of the peak. Frame i is more than 3 dB under that
            // average, but frame i−1 is not, so i is the first drop. The next 30 frames average at
            // least 4 dB under.
            if (before <= top - 22 || env[i] >= before - 3 ||
                env[i - 1] < before - 3 || post30 >= before - 4
            ) { i++; continue }
            var edge = env[i]
            val idxs = ArrayList<Int>()
            var j = i
            // Follows the decay for at most 150 frames (about 1.5 s). It stops when a frame rises
            // more than 3 dB above the lowest level seen so far.
            while (j < min(n, i + 150)) {
                if (env[j] > edge + 3) break
                edge = min(edge, env[j])
                // Only frames between 6 and 40 dB below the pre-offset level, and more than 6 dB
                // above the noise floor, feed the slope fit.
                if (env[j] < before - 40) { j++; continue }
                if (env[j] > before - 6) { j++; continue }
                if (env[j] <= noise + 6) { j++; continue }
                idxs.add(j - i)
                j++
            }
            if (idxs.size >= 8) {
                // Least-squares slope of level against time in dB per second.
                val xm = idxs.sum().toDouble() / idxs.size * 0.01
                val ym = idxs.map { env[it + i] }.average()
                var num = 0.0
                var den = 0.0
                for (k in idxs.indices) {
                    val dx = idxs[k] * 0.01 - xm
                    num += dx * (env[idxs[k] + i] - ym)
                    den += dx * dx
                }
                // Only decays steeper than −5 dB/s count. A slope of −30 dB/s, for example, gives
                // RT60 = −60/−30 = 2 s.
                if (den > 0 && num / den < -5) rt.add(-60 / (num / den))
            }
            // Tail level: the mean of frames 8 to 29 after the offset minus the pre-offset mean.
            // It is usually negative, and values nearer 0 mean more lingering energy.
            dec.add(env.slice(i + 8 until i + 30).average() - before)
            // Scanning resumes after the followed decay, so one ending is not counted again.
            i = j + 1
        }
        if (dec.isEmpty()) return doubleArrayOf(0.0, Double.NaN)
        // Returns the medians as [rt in seconds (0 if no decay qualified), tail in dB].
        return doubleArrayOf(
            if (rt.isEmpty()) 0.0 else pct(rt.toDoubleArray(), 50.0),
            pct(dec.toDoubleArray(), 50.0)
        )
    }

    /**
     * Dò echo: tự tương quan của phổ đã làm phẳng (|X|²/(|X|+0.001·max)^1.6), tìm đỉnh trong
     * khoảng trễ 60–460 ms. Trả về [trễ ms, độ cao đỉnh, (đỉnh − median)/MAD].
     */
    fun echo(x: FloatArray): DoubleArray {
        var nfft = 1
        // Zero-padding to at least twice the length keeps the circular correlation from wrapping
        // into the searched lags.
        while (nfft < x.size * 2) nfft = nfft shl 1
        val re = DoubleArray(nfft) { if (it < x.size) x[it].toDouble() else 0.0 }
        val im = DoubleArray(nfft)
        fft(re, im, false)
        val pwre = DoubleArray(nfft)
        var pmax = 0.0
        for (k in 0 until nfft) {
            val m = sqrt(re[k] * re[k] + im[k] * im[k])
            if (m > pmax) pmax = m
            pwre[k] = m
        }
        for (k in 0 until nfft) {
            // Dividing |X|² by (|X| + 0.001·max)^1.6 flattens the spectrum, so the inverse
            // transform gives a whitened autocorrelation where repeats stand out as peaks.
            val lc = pwre[k] * pwre[k] / (pwre[k] + 0.001 * pmax).pow(1.6)
            re[k] = lc
            im[k] = 0.0
        }
        fft(re, im, true)
        // Lags 1323 to 10142 samples cover 60 to 460 ms at 22050 Hz. Each value is normalised by
        // lag 0.
        val a = DoubleArray(8820) { re[1323 + it] / re[0] }
        var ia = 0
        for (k in a.indices) if (a[k] > a[ia]) ia = k
        val q = pct(a, 50.0)
        // Median absolute deviation around the median. The 1e-9 term avoids division by zero.
        val rms = pct(DoubleArray(a.size) { abs(a[it] - q) }, 50.0) + 1e-9
        // Lag index ia converts to milliseconds; ia = 0 gives 60 ms.
        return doubleArrayOf((1323 + ia).toDouble() / R * 1000, a[ia], (a[ia] - q) / rms)
    }

    /**
     * Returns a style label and the mean distance from the fitted semitone grid in cents. NaN
     * pitch entries are treated as unvoiced.
     */
    fun pitchStyle(x: FloatArray): Pair<String, Double> {
        val midi = PitchTune.track(x, R).midi
        val vc = midi.filter { !it.isNaN() }.toDoubleArray()
        // Fewer than 30 voiced frames yields "off" with a NaN deviation.
        if (vc.size < 30) return "off" to Double.NaN
        val ang = vc.map { 2 * Math.PI * it }
        // Circular mean of the fractional MIDI values finds the grid offset, so a voice that is
        // consistently detuned but quantised still scores low. If every note is 20 cents sharp, ph
        // = 0.2 and every residual is 0.
        val ph = atan2(ang.map { sin(it) }.average(), ang.map { cos(it) }.average()) /
                (2 * Math.PI)
        // Residual from the nearest shifted grid line, between 0 and 0.5 semitone.
        val resid = vc.map { val d = it - ph; abs(d - round(d)) }
        val devC = 100 * (resid.sum() / resid.size)
        val locs = ArrayList<Double>()
        for (i in midi.indices) {
            if (midi[i].isNaN()) continue
            val w = ArrayList<Double>()
            // Takes an 11-frame neighbourhood and needs at least 7 voiced frames. The distance
            // from its median measures short-term wobble.
            for (j in max(0, i - 5) until min(midi.size, i + 6)) if (!midi[j].isNaN()) w.add(midi[j])
            if (w.size < 7) continue
            w.sort()
            locs.add(abs(midi[i] - w[w.size / 2]))
        }
        // With no local measurements, locmean is 99, which rules out "robot".
        val locmean = if (locs.isEmpty()) 99.0 else 100 * locs.average()
        val style = when {
            devC < 7 && locmean < 6 -> "robot"
            devC < 12 -> "strong"
            devC < 20 -> "natural"
            else -> "off"
        }
        return style to devC
    }

    // --- khớp động lực học --------------------------------------------------------------------

    private class Feats(val spread: Double, val fill: Double, val rt: Double, val wet: Double)

    /**
     * Uses non-overlapping windows of about 10 ms for the fill measure.
     */
    private fun featuresOf(x: FloatArray): Feats {
        val env = envDb(x, 220, 220)
        val top = if (env.isEmpty()) 0.0 else env.maxOrNull()!!
        val keep = env.filter { it > top - 40 }.toDoubleArray()
        val (rt, dec) = tails(x)
        return Feats(
            spread(x),
            if (keep.size > 10) pct(keep, 20.0) - pct(keep, 90.0) else -30.0,
            rt,
            if (dec.isNaN()) -15.0 else dec
        )
    }

    /**
     * Spread and fill differences are scaled by 3 dB and the tail by 2 dB. RT is compared only
     * when both sides measured one, and a fixed penalty of 1 applies when only one did.
     */
    private fun fdist(a: Feats, b: Feats): Double {
        var d = ((a.spread - b.spread) / 3).pow(2) + ((a.fill - b.fill) / 3).pow(2) +
                ((a.wet - b.wet) / 2).pow(2)
        if (a.rt > 0 && b.rt > 0) d += (a.rt - b.rt).pow(2)
        else if (a.rt > 0 || b.rt > 0) d += 1.0
        return d
    }

    /**
     * Chạy chuỗi hiệu ứng vox lên tín hiệu với cấu hình cho trước.
     */
    private fun run(x: FloatArray, micGain: Float, fx: VoxSettings): FloatArray {
        // A new KaraokeFx is created for every run, and process is called once per sample in
        // order.
        val k = KaraokeFx(R, micGain)
        return FloatArray(x.size) { k.process(x[it], fx) }
    }

    // Cấu hình vox để mô phỏng: tắt gate, EQ, maximizer; chỉ bật comp, echo và reverb.
    private fun settingsFor(echoOn: Boolean, echoMs: Double, comp: Float, revLvl: Float,
                            revTail: Float, echoLvl: Double) =
        VoxSettings(
            gateOn = false, eqOn = false,
            compOn = true, comp = comp, maxOn = false,
            revOn = revLvl > 0f, revLvl = revLvl, revTail = revTail,
            echoOn = echoOn, echoLvl = echoLvl.toFloat(), echoMs = echoMs.toFloat(),
            outGain = 1f
        )

    private fun revSearch(user: FloatArray, micGain: Float, featStudio: Feats,
                          progress: (Double) -> Unit, done: AtomicInteger, total: Int,
                          echoOn: Boolean, echoMs: Double, echoLvl: Double): FloatArray {
        // The returned array is [comp, revLvl, revTail]. A strict < keeps the first candidate on a
        // tie.
        var best = floatArrayOf(0.4f, 0.0f, 2.5f)
        var bestD = Double.MAX_VALUE
        for (comp in COMP) for (revLvl in REVL) {
            for (revTail in if (revLvl > 0f) TAIL else floatArrayOf(2.5f)) {
                val feats = featuresOf(run(user, micGain,
                    settingsFor(echoOn, echoMs, comp, revLvl, revTail, echoLvl)))
                val d = fdist(feats, featStudio)
                if (d < bestD) { bestD = d; best = floatArrayOf(comp, revLvl, revTail) }
                // The counter is shared across both searches and the echo sweep in match, so
                // progress runs from 0.2 to 1.0 over the whole job.
                done.incrementAndGet()
                progress(0.2 + 0.8 * done.get() / total)
            }
        }
        return best
    }

    class Result(val json: String, val eqErr: Double, val echoMs: Double, val rt: Double,
                 val pitchDev: Double)

    // --- tiện ích --------------------------------------------------------------------------

    private fun round2(v: Double): Double = Math.round(v * 100) / 100.0

    /**
     * Integral values print without ".0": 60.0 becomes "60" and 3.5 stays "3.5".
     */
    private fun formatNumber(v: Double): String =
        if (v == floor(v)) v.toInt().toString() else v.toString()

    /**
     * So khớp giọng người dùng với bản tham chiếu: JSON cấu hình vox kèm sai số EQ, nhịp echo,
     * RT và độ lệch cao độ.
     */
    fun match(ref: FloatArray, user: FloatArray, level: Float,
              progress: (Double) -> Unit = {}): Result {
        val s1 = ltasDb(ref)
        val s0 = ltasDb(user)
        // The per-band difference is clamped to ±15 dB before smoothing.
        val diff = DoubleArray(s1.size) { (s1[it] - s0[it]).coerceIn(-15.0, 15.0) }
        // 3-tap moving average with edge replication, so band 0 averages diff[0] twice with
        // diff[1].
        val smooth = DoubleArray(s1.size) { i ->
            (diff[maxOf(0, i - 1)] + diff[i] + diff[minOf(s1.size - 1, i + 1)]) / 3
        }
        val eq = fitEq(smooth)
        progress(0.1)

        // Echo chỉ được nhận khi đỉnh nổi rõ (> 40 MAD) và đủ cao (> 0.02).
        val ech = echo(ref)
        val hasEcho = ech[2] > 40 && ech[1] > 0.02
        // The lag is rounded to whole milliseconds.
        val dEchoMs = Math.round(ech[0]).toDouble()
        var echoLvl = 0.3
        if (hasEcho) {
            // The echo level scales the correlation peak so that 0.27 maps to 1.0. For example,
            // 0.054 gives 0.2, clamped to the range 0.1 to 1.0.
            echoLvl = (ech[1] / 0.27).coerceIn(0.1, 1.0)
        }

        val (tune, pitchDev) = pitchStyle(ref)
        progress(0.2)

        // Có echo: quét thêm mức echo quanh giá trị ước lượng rồi tìm lại comp/reverb.
        val featStudio = featuresOf(ref)
        // 133 = 64 (first search) + 5 (echo sweep) + 64 (second search).
        val nTot = if (hasEcho) 133 else 64
        val cnt = AtomicInteger()
        var rev = revSearch(user, level, featStudio, progress, cnt, nTot, hasEcho, dEchoMs, echoLvl)
        if (hasEcho) {
            var bestD = Double.MAX_VALUE
            var el = echoLvl
            // Tries 0.7× to 2× the estimate, capped at 1.0. It keeps the level whose processed
            // user signal gives the echo peak height closest to the reference's.
            for (ratio in doubleArrayOf(0.7, 1.0, 1.3, 1.6, 2.0)) {
                val e2 = (ratio * echoLvl).coerceAtMost(1.0)
                val fx = settingsFor(hasEcho, dEchoMs, rev[0], rev[1], rev[2], e2)
                val d = abs(echo(run(user, level, fx))[1] - ech[1])
                if (d < bestD) { bestD = d; el = e2 }
                cnt.incrementAndGet()
                progress(0.2 + 0.8 * cnt.get() / nTot)
            }
            echoLvl = el
            // The compressor and reverb search is repeated with the refined echo level.
            rev = revSearch(user, level, featStudio, progress, cnt, nTot, hasEcho, dEchoMs, echoLvl)
        }
        val (g, fr, cut) = Triple(eq.g, eq.fr, eq.cut)
        // When reverb is off, revLvl is still written as 0.3, and revOn is false.
        val dRevLvl = if (rev[1] > 0f) rev[1] else 0.3f

        val b = StringBuilder()
        b.append("{")
        // Each helper appends "key":value followed by a comma. The final "tune" field appends no
        // comma and closes the object.
        fun num(k: String, v: Double) { b.append("\"").append(k).append("\":")
            .append(formatNumber(v)).append(",") }
        fun fl(k: String, v: Float) { b.append("\"").append(k).append("\":")
            .append(v.toString()).append(",") }
        fun bool(k: String, v: Boolean) { b.append("\"").append(k).append("\":")
            .append(if (v) "true" else "false").append(",") }
        // The gate, maximizer and Q values are fixed constants, not fitted. EQ bands 0 to 4 map in
        // order to low, mid, m, pres and hi.
        bool("gateOn", true); num("gateDb", -55.0); num("lowCut", cut.toDouble())
        bool("eqOn", true)
        num("lowDb", g[0]); num("lowHz", fr[0])
        num("midDb", g[1]); num("midHz", fr[1]); num("midQ", 1.0)
        num("mDb", g[2]); num("mHz", fr[2]); num("mQ", 1.0)
        num("presDb", g[3]); num("presHz", fr[3]); num("presQ", 1.0)
        num("hiDb", g[4]); num("hiHz", fr[4])
        bool("compOn", true); fl("comp", rev[0])
        bool("maxOn", true); num("maxProc", 0.3); num("maxLo", 0.1)
        bool("echoOn", hasEcho)
        // làm tròn 2 chữ số thập phân
        b.append("\"echoLvl\":").append(round2(floor(echoLvl * 100 + 0.5) / 100)).append(",")
        // With no echo, a default of 140 ms is written.
        num("echoMs", if (hasEcho) dEchoMs.toLong().toDouble() else 140.0)
        bool("revOn", rev[1] > 0f); fl("revLvl", dRevLvl); fl("revTail", rev[2])
        b.append("\"tune\":\"").append(tune).append("\"}")

        // echoMs in the result is 0 when no echo was accepted, and rt is the reference's measured
        // RT60.
        return Result(b.toString(), eq.err, if (hasEcho) dEchoMs else 0.0, featStudio.rt, pitchDev)
    }

    /**
     * Đổi tần số lấy mẫu về 22050 Hz (nội suy sinc với cửa sổ Hann).
     */
    fun resample(x: FloatArray, from: Int): FloatArray {
        // When the rate already matches, the same array is returned, not a copy.
        if (from == R) return x
        val ratio = from.toDouble() / R
        // The output length scales by R/from, so 1000 samples at 44100 Hz become 500.
        val n = (x.size.toLong() * R / from).toInt()
        // The cutoff is relative to the input's Nyquist frequency. For 2:1 downsampling it is
        // 0.475, which suppresses aliasing.
        val cutoff = minOf(1.0, 1.0 / ratio) * 0.95
        // The kernel half-width is 16 input samples, widened by the ratio when downsampling (for
        // example, 32 at 2:1).
        val w = (16 * maxOf(1.0, ratio)).toInt()
        val out = FloatArray(n)
        for (i in 0 until n) {
            val pos = i * ratio
            val left = floor(pos).toInt()
            var acc = 0.0
            var wsum = 0.0
            for (j in (left - w + 1)..(left + w)) {
                if (j < 0 || j >= x.size) continue
                val dd = pos - j
                val s = if (abs(PI * dd * cutoff) < 1e-9) 1.0 else sin(PI * dd * cutoff) / (PI * dd * cutoff)
                // Windowed-sinc weight with a Hann taper over ±w. Dividing by wsum normalises the
                // weights, so a constant input passes at unit gain and the cutoff factor cancels.
                val lw = cutoff * s * (0.5 + 0.5 * cos(PI * dd / w))
                acc += x[j] * lw
                wsum += lw
            }
            // Output is 0 where no input sample falls inside the kernel.
            out[i] = if (wsum == 0.0) 0f else (acc / wsum).toFloat()
        }
        return out
    }
}
