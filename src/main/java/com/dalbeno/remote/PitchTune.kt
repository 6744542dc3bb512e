package com.dalbeno.remote

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * PitchTune — mic-vocal pitch correction (auto-tune). All functions are pure and
 * deterministic from inputs.
 *
 * Entry points:
 *   track(x, rate)            → [Track]   note track with median cleanup
 *   shifts(track, mode, key, minor) → DoubleArray  per-frame semitone corrections
 *   render(x, rate, track, shifts)   → FloatArray   PSOLA-style shift (output length == input length)
 *   estimateKey(track)        → Pair(keyRootPc, isMinor)   Krumhansl–Schmuckler
 *   harmony(x, rate, track, shifts) → FloatArray   harmony voice (gated to sung frames)
 *   MODES                     held in [MODES] (natural/strong/robot; retune = exp-smoother tau seconds)
 */
object PitchTune {
    data class Mode(val amt: Double, val follow: Double, val retune: Double)

    val MODES: Map<String, Mode> = mapOf(
        "natural" to Mode(0.6, 0.0, 0.12),
        "strong"  to Mode(0.9, 0.6, 0.04),
        "robot"   to Mode(1.0, 1.0, 0.0)
    )

    private val MAJ = intArrayOf(0, 2, 4, 5, 7, 9, 11)
    private val MIN = intArrayOf(0, 2, 3, 5, 7, 8, 10)

    // Krumhansl–Kessler tonality profiles.
    private val PROF_MAJ = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
    private val PROF_MIN = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)

    /** Voiced note track: [midi] = MIDI per frame (NaN = unvoiced), [hop]/[off] = hop size and time
     *  offset in samples, both measured against the FULL input buffer. */
    class Track(val midi: DoubleArray, val hop: Int, val off: Int)

    /** Analyse pitch on a decimated copy: RMS-energy voiced/unvoiced gate → YIN on voiced frames →
     *  5-frame median. */
    fun track(x: FloatArray, rate: Int): Track {
        /**
         * The rate is decimated toward about 11025 Hz. 44100 gives 4 (r = 11025) and 48000 gives 4
         * (r = 12000). Trailing samples beyond a whole multiple of decim are dropped.
         */
        val decim = max(1, (rate.toDouble() / 11025).roundToInt())
        val r = rate.toDouble() / decim
        val n = x.size / decim
        val ds = DoubleArray(n)
        for (i in 0 until n) {
            var s = 0.0
            for (j in 0 until decim) s += x[i * decim + j]
            ds[i] = s / decim
        }
        /**
         * At r = 11025 these give hop 110, win 276, minLag 11 and maxLag 158, so the search covers
         * roughly 70 Hz to r/minLag, about 1000 Hz.
         */
        val hop = (0.010 * r).roundToInt()
        val win = (0.025 * r).roundToInt()
        val minLag = max(2, (r / 1000).toInt())
        val maxLag = ceil(r / 70).toInt()
        /**
         * Each frame reads up to index t*hop + win - 1 + maxLag. This count keeps that within ds
         * and is 0 when the input is shorter than win + maxLag.
         */
        val nfr = max(0, (n - win - maxLag).floorDiv(hop) + 1)
        val en = DoubleArray(nfr)
        for (t in 0 until nfr) {
            var s = 0.0
            for (j in 0 until win) { val v = ds[t * hop + j]; s += v * v }
            en[t] = sqrt(s / win)
        }
        val maxEn = en.maxOrNull() ?: 0.0
        /**
         * The absolute floor keeps near-silent input unvoiced even when it is all quiet.
         */
        val enThr = max(maxEn * 0.05, 1e-4)
        val midi = DoubleArray(nfr) { Double.NaN }

        // Per-frame YIN buffers hoisted out of the hot loop (allocation-free inner loop).
        val d = DoubleArray(maxLag + 1)
        val cmnd = DoubleArray(maxLag + 1)
        for (t in 0 until nfr) {
            if (en[t] < enThr) continue
            val base = t * hop
            // YIN difference function for each lag
            for (lag in 1..maxLag) {
                var s = 0.0
                for (j in 0 until win) {
                    val df = ds[base + j] - ds[base + j + lag]
                    s += df * df
                }
                d[lag] = s
            }
            // cumulative-mean-normalised difference
            cmnd[0] = 1.0
            var run = 0.0
            // run is 0 only for a constant window. Then 1.0 is used to avoid dividing by zero.
            for (lag in 1..maxLag) { run += d[lag]; cmnd[lag] = if (run > 0) d[lag] * lag / run else 1.0 }
            // first lag below threshold, walk to local min
            var tau = -1
            var k = minLag
            while (k < maxLag) {
                if (cmnd[k] < 0.15) {
                    var kk = k
                    // Walks downhill to the local minimum but never past maxLag - 1, so tau + 1
                    // stays indexable.
                    while (kk + 1 < maxLag && cmnd[kk + 1] < cmnd[kk]) kk++
                    tau = kk; break
                }
                k++
            }
            if (tau < 0) {
                var best = minLag
                for (kk in minLag until maxLag) if (cmnd[kk] < cmnd[best]) best = kk
                tau = best
                // The global-minimum fallback is accepted only below 0.30. Otherwise the frame
                // stays NaN.
                if (cmnd[tau] >= 0.30) continue
            }
            var shift = 0.0
            // Parabolic refinement needs both neighbours and a convex minimum (den > 0). The
            // offset is clamped to one lag.
            if (tau > minLag && tau < maxLag - 1) {
                val a0 = cmnd[tau - 1]; val a1 = cmnd[tau]; val a2 = cmnd[tau + 1]
                val den = a0 - 2 * a1 + a2
                if (den > 1e-9) shift = (0.5 * (a0 - a2) / den).coerceIn(-1.0, 1.0)
            }
            val freq = r / (tau + shift)
            // 440 Hz maps to 69 and 220 Hz to 57.
            midi[t] = 69 + 12 * ln(freq / 440.0) / ln(2.0)
        }

        // 5-frame median smooth (NaN-aware).
        val sm = midi.copyOf()
        for (t in 0 until nfr) {
            if (midi[t].isNaN()) continue
            val lo = max(0, t - 2); val hi = min(nfr, t + 3)
            // collect the non-NaN values in the window, then take the median of the sorted values
            val vals = ArrayList<Double>(5)
            for (q in lo until hi) if (!midi[q].isNaN()) vals.add(midi[q])
            // Reads midi and writes sm, so already-smoothed values never feed later windows. With
            // fewer than 3 voiced neighbours the raw value stays.
            if (vals.size >= 3) { vals.sort(); sm[t] = vals[vals.size / 2] }
        }
        /**
         * These are converted back to full-rate samples. At 44100: hop 110*4 = 440, off 138*4 =
         * 552, the window centre.
         */
        return Track(sm, hop * decim, win / 2 * decim)
    }

    /** Per-frame semitone correction: per-note target (mean of contour at radius 6, blended by [Mode.follow]),
     *  snapped to the nearest in-scale pitch class among ±2-semitone candidates (every pitch class when
     *  [key] < 0). The snapped note is held while the target stays within 0.65 semitone of it; equally near
     *  candidates keep the LOWER note. The correction is amount-scaled and exp-smoothed per voiced run. */
    fun shifts(tr: Track, m: Mode, key: Int, minor: Boolean): DoubleArray {
        val midi = tr.midi
        val n = midi.size
        val sh = DoubleArray(n)
        val inScale = BooleanArray(12) { key < 0 }
        if (key >= 0) {
            val iv = if (minor) MIN else MAJ
            for (interval in iv) inScale[((key + interval) % 12 + 12) % 12] = true
        }
        // Assumes 10 ms frames. natural 0.12 gives a ≈ 0.920, strong 0.04 gives ≈ 0.779, and robot
        // 0 gives a = 0, which means no smoothing.
        val a = if (m.retune > 0) exp(-0.01 / m.retune) else 0.0
        var i = 0
        while (i < n) {
            if (midi[i].isNaN()) { i++; continue }
            var j = i
            while (j < n && !midi[j].isNaN()) j++
            var prevCorr = 0.0
            var lastNote = Int.MIN_VALUE
            for (t in i until j) {
                // A 13-frame window, clipped so it never mixes in another voiced run.
                val lo = max(i, t - 6); val hi = min(j - 1, t + 6)
                var s = 0.0
                for (q in lo..hi) s += midi[q]
                val tgt = s / (hi - lo + 1)
                val blended = tgt + m.follow * (midi[t] - tgt)
                if (lastNote == Int.MIN_VALUE || !(abs(blended - lastNote) < 0.65)) {
                    val base = Math.round(blended).toInt()
                    var best = Int.MIN_VALUE
                    // Major and minor scales have gaps of at most 2 semitones, so any 5
                    // consecutive candidates include a scale note and best is always set.
                    for (c in (base - 2)..(base + 2)) {
                        if (!inScale[((c % 12) + 12) % 12]) continue
                        if (best == Int.MIN_VALUE || abs(c - blended) < abs(best - blended)) best = c
                    }
                    lastNote = best
                }
                val corr = m.amt * (lastNote - blended)
                // Each run starts at its full correction. The smoother carries nothing across
                // unvoiced gaps.
                prevCorr = if (t == i) corr else a * prevCorr + (1 - a) * corr
                sh[t] = prevCorr
            }
            i = j
        }
        return sh
    }

    /** PSOLA-style pitch shift: analysis marks are placed one period apart (snapped to the waveform peak on
     *  voiced frames); at each synthesis mark the nearest analysis mark's two-period Hann-windowed grain is
     *  overlap-added, and synthesis marks advance by period / pitch ratio. Output length equals input
     *  length. Unvoiced regions use a fixed 5 ms period at ratio 1. */
    fun render(x: FloatArray, rate: Int, tr: Track, sh: DoubleArray): FloatArray {
        val n = x.size
        val midi = tr.midi
        val tn = midi.size
        val hop = tr.hop.toDouble()
        val off = tr.off
        // analysis marks
        val aStarts = ArrayList<Int>()
        val aPer = ArrayList<Int>()
        val aPd = ArrayList<Double>()
        val aVoiced = ArrayList<Boolean>()
        var pos = 0
        var prev = -1_000_000_000
        // At 44100 this is 221 samples (220.5 rounded).
        val fb = Math.round(0.005 * rate).toInt()
        while (pos < n) {
            val ti = Math.round((pos - off) / hop).toInt().coerceIn(0, max(0, tn - 1))
            val voiced = tn > 0 && !midi[ti].isNaN()
            val P: Double
            val Pr: Int
            if (voiced) {
                val f0 = 440.0 * 2.0.pow((midi[ti] - 69.0) / 12)
                // Period in samples. 220 Hz at 44100 gives 200.45, so Pr = 200.
                P = rate / f0; Pr = Math.round(P).toInt()
                // The peak search starts at least half a period after the previous mark, so marks
                // keep increasing. If the window is empty, pos is kept.
                val cand = max(max(prev + Pr / 2, pos - Pr / 4), 0)
                val hi = min(n - 1, pos + Pr / 4)
                if (hi >= cand) {
                    var best = cand
                    var p = cand
                    while (p <= hi) { if (x[p] > x[best]) best = p; p++ }
                    pos = best
                }
            } else { P = fb.toDouble(); Pr = fb }
            prev = pos
            aStarts.add(pos); aPer.add(Pr); aPd.add(P); aVoiced.add(voiced)
            pos += Pr
        }
        val out = DoubleArray(n); val wgt = DoubleArray(n)
        val m = aStarts.size
        var tm = 0.0; var ai = 0
        while (tm < n && m > 0) {
            // ai only moves forward, to the mark nearest tm. Ties move to the later mark.
            while (ai + 1 < m && abs(aStarts[ai + 1] - tm) <= abs(aStarts[ai] - tm)) ai++
            val ratio = if (aVoiced[ai]) 2.0.pow(shiftAt(midi, off, hop, sh, tm) / 12) else 1.0
            val cen = Math.round(tm).toInt()
            val st = aStarts[ai]; val Pr = aPer[ai]
            var k = -Pr
            while (k < Pr) {
                val ia = st + k; val io = cen + k
                if (ia >= 0 && ia < n && io >= 0 && io < n) {
                    // A Hann window spanning 2·Pr: 0 at k = -Pr, 1 at the mark.
                    val w = 0.5 - 0.5 * cos(PI * (k + Pr) / Pr)
                    out[io] += x[ia] * w; wgt[io] += w
                }
                k++
            }
            // Ratio 2 (+12 semitones) halves the spacing of output grains. Duration is kept
            // because grains are taken from the mark nearest tm.
            tm += aPd[ai] / ratio
        }
        val yf = FloatArray(n)
        var q = 0
        // Dividing by the window sum evens out overlap. The 0.5 floor avoids boosting where
        // coverage is thin; those samples come out attenuated instead.
        while (q < n) { yf[q] = (out[q] / max(wgt[q], 0.5)).toFloat(); q++ }
        return yf
    }

    /**
     * Linear interpolation of the per-frame shift at sample time t, using the same frame mapping
     * as render. Ends are held.
     */
    private fun shiftAt(midi: DoubleArray, off: Int, hop: Double, sh: DoubleArray, t: Double): Double {
        val tn = midi.size
        if (tn == 0) return 0.0
        val idx = (t - off) / hop
        if (idx <= 0) return sh[0]
        val lo = idx.toInt()
        val last = tn - 1
        if (lo >= last) return sh[last]
        val w = idx - lo
        return sh[lo] * (1 - w) + sh[lo + 1] * w
    }

    /** Krumhansl–Schmuckler: pitch-class histogram of valid frames, Pearson correlation against each of the
     *  12 rotations of both profiles. Returns Pair(keyRootPc, isMinor) of the best correlation. */
    fun estimateKey(tr: Track): Pair<Int, Boolean> {
        val hist = DoubleArray(12)
        for (v in tr.midi) {
            if (v.isNaN()) continue
            // floorMod keeps negative note numbers in 0..11.
            hist[Math.floorMod(Math.round(v).toInt(), 12)]++
        }
        var best: Pair<Int, Boolean> = Pair(0, false); var bestC = -1e9
        // Strict > keeps the earliest key, major before minor, on ties. An empty histogram gives c
        // = -1 everywhere, so the result is (0, false).
        for (key in 0 until 12) for (mi in 0..1) {
            val prof = if (mi == 1) PROF_MIN else PROF_MAJ
            var sh = 0.0; var sp = 0.0
            for (i in 0 until 12) { sh += hist[i]; sp += prof[i] }
            val mh = sh / 12; val mp = sp / 12
            var num = 0.0; var dh = 0.0; var dp = 0.0
            for (i in 0 until 12) {
                // Rotating by key lines the candidate root up with profile index 0.
                val hh = hist[(i + key) % 12] - mh
                val pp = prof[i] - mp
                num += hh * pp; dh += hh * hh; dp += pp * pp
            }
            val c = if (dh > 0 && dp > 0) num / sqrt(dh * dp) else -1.0
            if (c > bestC) { bestC = c; best = Pair(key, mi == 1) }
        }
        return best
    }

    /** Harmony voice: [x] rendered through the same shifter with the given shifts (e.g. from
     *  [harmonyShifts]) and gated to frames where the midi track is voiced. Env smoother uses a
     *  0.015-second time constant. */
    fun harmony(x: FloatArray, rate: Int, tr: Track, sh: DoubleArray): FloatArray {
        val y = render(x, rate, tr, sh)
        val midi = tr.midi
        val tn = midi.size
        val tau = 0.015
        // A per-sample smoother. At 44100, a ≈ 0.99849.
        val a = exp(-1.0 / (rate * tau)).toFloat()
        var env = 0f
        var i = 0
        while (i < y.size) {
            val ti = Math.round((i - tr.off).toDouble() / tr.hop).toInt().coerceIn(0, max(0, tn - 1))
            val rawOn = if (tn > 0 && !midi[ti].isNaN()) 1f else 0f
            env = env * a + (1 - a) * rawOn
            y[i] *= env
            i++
        }
        return y
    }

    /** Diatonic harmony shift plan: for each voiced frame, find the nearest in-scale note (within ±2
     *  semitones of the contour's smoothed value, else the rounded value itself) then shift up/down by 2
     *  scale steps to build the partner contour, exp-smoothed per voiced run. Uses the same scale-snap
     *  logic [shifts] uses. */
    fun harmonyShifts(tr: Track, key: Int, minor: Boolean, up: Boolean): DoubleArray {
        val midi = tr.midi
        val n = midi.size
        val sh = DoubleArray(n)
        // inScale lookup
        val inScale = BooleanArray(12)
        val iv = if (minor) MIN else MAJ
        for (interval in iv) inScale[(key + interval) % 12] = true
        // A 0.03 s retune at 10 ms frames, as in shifts: about 0.7165.
        val a = exp(-0.01 / 0.03)
        var i = 0
        while (i < n) {
            if (midi[i].isNaN()) { i++; continue }
            var j = i
            while (j < n && !midi[j].isNaN()) j++
            var note = Int.MIN_VALUE
            var prev = 0.0
            for (t in i until j) {
                val lo = max(i, t - 6); val hi = min(j - 1, t + 6)
                var s = 0.0
                for (q in lo..hi) s += midi[q]
                val c = s / (hi - lo + 1)
                if (note == Int.MIN_VALUE || !(abs(c - note) < 0.65)) {
                    val base = Math.round(c).toInt()
                    var best = Int.MIN_VALUE
                    for (cc in (base - 2)..(base + 2)) {
                        if (!inScale[((cc % 12) + 12) % 12]) continue
                        if (best == Int.MIN_VALUE || abs(cc - c) < abs(best - c)) best = cc
                    }
                    note = if (best != Int.MIN_VALUE) best else base
                }
                // walk 2 scale steps up or down
                var partner = note
                var step = 0
                // In C major from C (60), up reaches E (64) and down reaches A (57), a correction
                // of -3. The correction stays constant while the note is held.
                while (step < 2) {
                    partner += if (up) 1 else -1
                    if (inScale[((partner % 12) + 12) % 12]) step++
                }
                val corr = (partner - note).toDouble()
                prev = if (t == i) corr else a * prev + (1 - a) * corr
                sh[t] = prev
            }
            i = j
        }
        return sh
    }
}
