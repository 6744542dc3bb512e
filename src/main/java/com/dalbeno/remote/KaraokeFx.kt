/*
 * Runs one mono vocal sample at a time through a chain of optional stages and produces a stereo
 * pair plus its mono average. Each stage is chosen by a flag in the VoxSettings passed to process,
 * and each keeps its own envelope, filter or ring-buffer state across calls. The settings are
 * turned into coefficients only when a different settings object arrives. The dry voice,
 * double-track, echo and plate reverb are summed per channel, then pass through one limiter shared
 * by both channels. The result is left in outL/outR after each call.
 */
package com.dalbeno.remote

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tanh

/**
 * Per-sample vocal chain:
 *  low cut -> gate -> EQ -> compressor -> light saturation -> maximizer -> de-esser,
 *  plus double-track, echo and plate reverb, mixed to stereo through a linked limiter.
 */
internal class KaraokeFx(private val rate: Int, private val inGain: Float = 1f) {

    /**
     * The settings object last applied by configure; it starts null, so the first process call
     * always configures.
     */
    private var cfg: VoxSettings? = null

    // ---- gate ----
    private var gEnv = 0f
    private var gGain = 1f
    private var gHold = 0
    private var gThr = 0f
    /**
     * Each exp(-1/(rate*T)) is a one-pole smoothing coefficient with time constant T: 2 ms
     * envelope attack, 120 ms envelope release, 3 ms gain opening and 150 ms gain closing.
     */
    private val gAtt = exp(-1.0 / (rate * 0.002)).toFloat()
    private val gRel = exp(-1.0 / (rate * 0.12)).toFloat()
    private val gOpen = exp(-1.0 / (rate * 0.003)).toFloat()
    private val gClose = exp(-1.0 / (rate * 0.15)).toFloat()

    // ---- EQ ----
    private val low = Band(rate); private val mid = Band(rate)
    private val m = Band(rate); private val pres = Band(rate)
    private val hi = Band(rate, highShelf = true)
    private val cut = Band(rate, highpass = true)

    // ---- compressor ----
    private var cEnv = 0f; private var cThr = -22f; private var cRatio = 3f; private var cMake = 1f
    private val cAtt = exp(-1.0 / (rate * 0.005)).toFloat()
    private val cRel = exp(-1.0 / (rate * 0.15)).toFloat()

    // ---- light saturation ----
    private var wmX1 = 0f; private var wmY1 = 0f

    // ---- reverb send filters (rc1, rc2) + maximizer crossover (xl low, xh high) ----
    private val rc1 = Band(rate, highpass = true)
    private val rc2 = Band(rate, highpass = true)
    private val xl1 = Band(rate, lowpass = true)
    private val xl2 = Band(rate, lowpass = true)
    private val xh1 = Band(rate, highpass = true)
    private val xh2 = Band(rate, highpass = true)

    // ---- maximizer ----
    private val mxLow1 = OnePole(rate, 150.0); private val mxLow2 = OnePole(rate, 150.0)
    private val mxHigh1 = OnePole(rate, 2400.0); private val mxHigh2 = OnePole(rate, 2400.0)
    /**
     * A ring buffer that is read before it is written delays by its full length: at 48 kHz that is
     * 122 samples, about 2.5 ms.
     */
    private val mxLowD = FloatArray((rate * 0.0025).toInt() + 2)   // delay ~2.5ms
    private val mxMidD = FloatArray((rate * 0.0005).toInt() + 2)
    private var mxLi = 0; private var mxMi = 0
    private var mxEnv = 0f
    private val mxAtt = exp(-1.0 / (rate * 0.002)).toFloat()
    private val mxRel = exp(-1.0 / (rate * 0.06)).toFloat()

    // ---- echo delay + plate reverb ----
    private val dly = FloatArray((rate * 0.46f).toInt())
    /**
     * dLen is the echo tap distance; it is only replaced by configure.
     */
    private var di = 0; private var dLen = (rate * 0.14f).toInt(); private var dLp = 0f
    private val plate = Plate(rate)

    // ---- de-esser ----
    private val dsHp = Band(rate, highpass = true)
    private var dsEnv = 0f
    private val dsAtt = exp(-1.0 / (rate * 0.001)).toFloat()
    private val dsRel = exp(-1.0 / (rate * 0.05)).toFloat()

    // ---- ducking of echo/reverb ----
    private var dkEnv = 0f
    private val dkAtt = exp(-1.0 / (rate * 0.01)).toFloat()
    private val dkRel = exp(-1.0 / (rate * 0.3)).toFloat()

    // ---- double-track ----
    private val dbBuf = FloatArray((rate * 0.05).toInt())
    /**
     * The second LFO starts at phase 1.7 and both run at different rates (0.37 and 0.53 Hz), so
     * the two taps never wobble in step.
     */
    private var dbW = 0; private var dbPh1 = 0.0; private var dbPh2 = 1.7
    private val dbInc1 = 2 * PI * 0.37 / rate
    private val dbInc2 = 2 * PI * 0.53 / rate

    // ---- output limiter ----
    private var lEnv = 0f
    private val lRel = exp(-1.0 / (rate * 0.08)).toFloat()
    /**
     * Written by every process call; read them after process for the stereo result.
     */
    var outL = 0f
        private set
    var outR = 0f
        private set

    private fun configure(c: VoxSettings) {
        cfg = c
        // Converts the gate threshold from dB to linear amplitude, e.g. -40 dB gives 0.01.
        gThr = 10.0.pow(c.gateDb / 20.0).toFloat()
        low.set(c.lowDb, c.lowHz)
        mid.set(c.midDb, c.midHz, c.midQ)
        m.set(c.mDb, c.mHz, c.mQ)
        pres.set(c.presDb, c.presHz, c.presQ)
        if (c.lowCut > 0f) cut.set(0.0, c.lowCut.toDouble(), 0.7071)
        rc1.set(0.0, c.revCut, 0.5412); rc2.set(0.0, c.revCut, 1.3066)
        for (b in arrayOf(xl1, xl2, xh1, xh2)) b.set(0.0, c.revCut, 0.7071)
        hi.set(c.hiDb, c.hiHz)
        cThr = -16f - c.comp * 14f
        cRatio = 1.5f + c.comp * 4.5f
        // Make-up gain restores half the reduction at the threshold. For example, comp 0.5 gives
        // cThr -23 and cRatio 3.75, so 23*0.733*0.5 ≈ 8.4 dB ≈ ×2.64.
        cMake = 10.0.pow(-cThr * (1 - 1 / cRatio) * 0.5 / 20).toFloat()
        // Clamped so the tap stays inside dly. At 48 kHz, 140 ms gives 6720 samples and the cap is
        // 22079.
        dLen = (c.echoMs / 1000f * rate).toInt().coerceIn(1, dly.size - 1)
        // Converts revTail into a per-pass decay factor, e.g. revTail 2 gives about 0.54, clamped
        // to 0.2–0.93.
        plate.decay = 10.0.pow(-0.537 / c.revTail).toFloat().coerceIn(0.2f, 0.93f)
        plate.preMs = c.revPre
        dsHp.set(0.0, 5000.0, 0.7071)
    }

    /** Xu ly 1 mau voi settings HIEN TAI -> mix mono. */
    fun process(input: Float, c: VoxSettings): Float {
        // This compares object identity, so changing fields inside the same settings object does
        // not reconfigure; pass a new object to apply changes.
        if (c !== cfg) configure(c)
        var x = input * inGain
        if (c.lowCut > 0f) x = cut.run(x)

        if (c.gateOn) x = gate(x)
        if (c.eqOn) x = hi.run(pres.run(m.run(mid.run(low.run(x)))))
        if (c.compOn) x = compress(x)
        if (c.warmOn) x = warm(x, c.warm)
        if (c.maxOn) {
            // The part below revCut bypasses the maximizer and is added back after it, so only the
            // upper part is processed.
            val sc = xl2.run(xl1.run(x))
            x = maximize(xh2.run(xh1.run(x)), c.maxProc, 0f) + sc
        }
        if (c.dessOn) x = deEss(x, c.dess)

        // double-track -> 2 channels
        dbBuf[dbW] = x; dbW = (dbW + 1) % dbBuf.size
        var wetL = 0f; var wetR = 0f
        if (c.dblOn) {
            dbPh1 += dbInc1; dbPh2 += dbInc2
            // Tap delays sweep 11.5–16.5 ms and 18.5–23.5 ms, which stays within the 50 ms buffer.
            val t1 = dbTap(14.0 + 2.5 * sin(dbPh1)); val t2 = dbTap(21.0 + 2.5 * sin(dbPh2))
            val g = c.dbl * 0.6f
            // dblWidth 1 sends t1 only to the left and t2 only to the right; at width 0 both sides
            // get an equal half of each.
            wetL = (t1 * (0.5f + 0.5f * c.dblWidth) + t2 * (0.5f - 0.5f * c.dblWidth)) * g
            wetR = (t2 * (0.5f + 0.5f * c.dblWidth) + t1 * (0.5f - 0.5f * c.dblWidth)) * g
        }

        // echo: delay line with low-passed feedback
        val fb = dly[((di - dLen) % dly.size + dly.size) % dly.size]
        // Low-passes the delayed signal before feedback, so each repeat is darker and is fed back
        // at 0.25.
        dLp += 0.35f * (fb - dLp)
        // The delay line is written even when the echo is off, so turning it on plays recent
        // history at once.
        dly[di] = x + 0.25f * dLp
        di = (di + 1) % dly.size
        val echo = if (c.echoOn) fb * c.echoLvl else 0f

        // reverb fed by vocal + half of the echo, widened via M/S
        var revL = 0f; var revR = 0f
        if (c.revOn) {
            // The reverb send is (x + echo/2)/2.
            val send = (echo * 0.5f + x) * 0.5f
            val pl = plate.run(rc2.run(rc1.run(send))) * c.revLvl * 2.2f
            // plate.right is read after plate.run in the same sample.
            val pr = plate.right * c.revLvl * 2.2f
            val rMid = (pl + pr) * 0.5f
            val rSide = (pl - pr) * 0.5f * c.revWidth
            revL = rMid + rSide
            revR = rMid - rSide
        } else plate.run(0f)

        // Auto-duck: louder vocal -> less echo/reverb.
        val ae = abs(x)
        dkEnv = if (ae > dkEnv) dkAtt * dkEnv + (1 - dkAtt) * ae else dkRel * dkEnv + (1 - dkRel) * ae
        // With duck 1 and a vocal envelope of 0.12 or more, echo and reverb fall to 0.2 of their
        // level.
        val revDuck = 1f - c.duck * 0.8f * (dkEnv / 0.12f).coerceAtMost(1f)
        val wet = c.amount * revDuck
        val mixL = wetL + x + (revL + echo) * wet
        val mixR = x + wetR + wet * (echo + revR)

        // Linked limiter: both channels share lEnv so the stereo image does not shift
        var peak = max(abs(mixL), abs(mixR))
        // The envelope jumps up at once on a new peak and otherwise decays with lRel.
        if (!(peak > lEnv)) peak = lEnv * lRel + (1 - lRel) * peak
        lEnv = peak
        // Scales the envelope down to 0.89; e.g. a peak of 1.78 gives sc 0.5. tanh then keeps each
        // output below 0.95 in magnitude.
        val sc = if (peak > 0.89f) 0.89f / peak else 1f
        outL = tanh(mixL * sc / 0.95f) * 0.95f
        outR = tanh(mixR * sc / 0.95f) * 0.95f
        return (outL + outR) * 0.5f
    }

    private fun gate(x: Float): Float {
        val ae = abs(x)
        gEnv = if (ae > gEnv) gAtt * gEnv + (1 - gAtt) * ae else gRel * gEnv + (1 - gRel) * ae
        // Once the envelope passes the threshold, the gate holds open for rate/12 samples (about
        // 83 ms at 48 kHz) before it may close.
        if (gEnv > gThr) gHold = rate / 12 else if (gHold > 0) gHold--
        val tg = if (gHold > 0) 1f else 0.06f
        // When closed, the gate settles at 0.06 (about -24 dB) rather than full silence.
        gGain = if (tg > gGain) gOpen * gGain + (1 - gOpen) * tg else gClose * gGain + (1 - gClose) * tg
        return x * gGain
    }

    /** Soft-knee (6 dB) compressor with make-up gain. */
    private fun compress(x: Float): Float {
        val ae = abs(x)
        cEnv = if (ae > cEnv) cAtt * cEnv + (1 - cAtt) * ae else cRel * cEnv + (1 - cRel) * ae
        // Adding 1e-9 keeps log10 away from zero.
        val dB = 20f * log10((cEnv + 1e-9f).toDouble()).toFloat()
        val over = dB - cThr
        val kneeW = 6.0f
        // The quadratic knee meets both straight segments. With ratio 3, over 0 gives 0.5 dB and
        // over 3 gives 2 dB, which equals 3*(2/3).
        val gainRed = if (over <= -kneeW / 2) 0f
                      else if (over >= kneeW / 2) over * (1f - 1f / cRatio)
                      else (1f - 1f / cRatio) * (over + kneeW / 2) * (over + kneeW / 2) / (2f * kneeW)
        return x * 10.0.pow((-gainRed / 20f).toDouble()).toFloat() * cMake
    }

    private fun limit(y: Float): Float {
        var env = abs(y)
        if (!(env > lEnv)) env = lEnv * lRel + (1 - lRel) * env
        lEnv = env
        return tanh(y * (if (env > 0.89f) 0.89f / env else 1f) / 0.95f) * 0.95f
    }

    // -------- double-track --------
    /** Reads the double-track buffer `ms` milliseconds back, with linear interpolation. */
    private fun dbTap(ms: Double): Float {
        val len = dbBuf.size
        // Gives the fractional read position ms back from the newest sample, e.g. 14 ms at 48 kHz
        // is 672 samples.
        val rf = dbW - 1 - ms / 1000.0 * rate
        val i0 = floor(rf).toInt(); val fr = (rf - i0).toFloat()
        // The double modulo wraps negative indices into the buffer.
        val a = dbBuf[((i0 % len) + len) % len]; val b = dbBuf[(((i0 + 1) % len) + len) % len]
        return a + fr * (b - a)
    }

    /**
     * Maximizer: splits into low (< 150 Hz), mid and high (> 2.4 kHz) bands.
     * Low and mid are delayed, high is boosted depending on its envelope.
     */
    private fun maximize(x: Float, proc: Float, bass: Float): Float {
        val low = mxLow2.lp(mxLow1.lp(x))
        val lowMid = mxHigh2.lp(mxHigh1.lp(x))
        // hi is everything above the 2.4 kHz two-pole split; the mid band is lowMid minus low.
        val hi = x - lowMid
        // LOW delay ~2.5ms
        val li = mxLowD[mxLi]; mxLowD[mxLi] = low; mxLi = (mxLi + 1) % mxLowD.size
        // MID delay ~0.5ms
        val mi = mxMidD[mxMi]; mxMidD[mxMi] = lowMid - low; mxMi = (mxMi + 1) % mxMidD.size

        val ae = abs(hi)
        mxEnv = if (ae > mxEnv) mxAtt * mxEnv + (1 - mxAtt) * ae else mxRel * mxEnv + (1 - mxRel) * ae
        // Quiet highs get more lift: an envelope of 0 gives depth 3*proc, and 0.04 gives 1.5*proc.
        val depth = proc * 3.0f / (1f + mxEnv * 25f)

        // process passes bass as 0, so loW is 1 there.
        val loW = 1f + 1.8f * bass
        return li * loW + mi + hi * (1f + depth)
    }

    /** Light tanh saturation with even harmonics, followed by a DC blocker. */
    private fun warm(x: Float, amt: Float): Float {
        // Dividing by g keeps small-signal gain near 1. For amt 0.5, g is 3.
        val g = 1f + 4f * amt
        val y = tanh((x * g).toDouble()).toFloat() / g
        val even = y + 0.4f * amt * y * y
        // The y² term adds a DC offset, which this one-pole highpass (pole 0.995) removes.
        val out = even - wmX1 + 0.995f * wmY1      // DC-block
        wmX1 = even; wmY1 = out
        return out
    }

    private fun deEss(x: Float, amt: Float): Float {
        val s = dsHp.run(x)
        val ae = abs(s)
        dsEnv = if (ae > dsEnv) dsAtt * dsEnv + (1 - dsAtt) * ae else dsRel * dsEnv + (1 - dsRel) * ae
        // Threshold in dB; amt 1 gives -36.
        val thr = -20f - amt * 16f
        val overDb = 20f * log10((dsEnv + 1e-9f).toDouble()).toFloat() - thr
        if (overDb <= 0f) return x
        // Reduction is 0.75 dB per dB over the threshold, capped at 12 dB. Being 10 dB over
        // removes about 58% of the band above 5 kHz, and the cap limits removal to about 75%.
        val red = (1f - 10.0.pow((-(overDb * 0.75f).coerceAtMost(12f) / 20.0)).toFloat())
        return x - red * s
    }
}
