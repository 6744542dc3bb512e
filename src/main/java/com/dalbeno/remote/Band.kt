package com.dalbeno.remote

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * One RBJ biquad of the vocal chain, in the forms SoundMatch.respDb models: a peaking band (Q 1
 * unless given), a high shelf with slope 1 for highShelf, a high-pass for highpass, a low-pass for
 * lowpass. It passes the signal unchanged until set() is called.
 */
internal class Band(private val rate: Int, private val highShelf: Boolean = false,
                    private val highpass: Boolean = false, private val lowpass: Boolean = false) {
    private var b0 = 1.0; private var b1 = 0.0; private var b2 = 0.0
    private var a1 = 0.0; private var a2 = 0.0
    private var z1 = 0.0; private var z2 = 0.0

    /** Gain in dB (ignored by the high- and low-pass), centre or corner frequency, and Q. */
    fun set(db: Number, hz: Number, q: Number = 1.0) {
        // The same cap as respDb: at most 0.9 of Nyquist.
        val w0 = 2.0 * PI * minOf(hz.toDouble(), rate / 2.0 * 0.9) / rate
        val cw = cos(w0); val sw = sin(w0)
        val alpha = sw / (2.0 * q.toDouble())
        val a = 10.0.pow(db.toDouble() / 40.0)
        val c = when {
            highShelf -> {
                val al = sqrt(a) * sw * sqrt(2.0)
                doubleArrayOf(a * ((a + 1) + (a - 1) * cw + al), -2 * a * ((a - 1) + (a + 1) * cw),
                    a * ((a + 1) + (a - 1) * cw - al), (a + 1) - (a - 1) * cw + al,
                    2 * ((a - 1) - (a + 1) * cw), (a + 1) - (a - 1) * cw - al)
            }
            highpass -> doubleArrayOf((1 + cw) / 2, -(1 + cw), (1 + cw) / 2, 1 + alpha, -2 * cw, 1 - alpha)
            lowpass -> doubleArrayOf((1 - cw) / 2, 1 - cw, (1 - cw) / 2, 1 + alpha, -2 * cw, 1 - alpha)
            else -> doubleArrayOf(1 + alpha * a, -2 * cw, 1 - alpha * a, 1 + alpha / a, -2 * cw, 1 - alpha / a)
        }
        b0 = c[0] / c[3]; b1 = c[1] / c[3]; b2 = c[2] / c[3]; a1 = c[4] / c[3]; a2 = c[5] / c[3]
    }

    /** Transposed direct form II. */
    fun run(x: Float): Float {
        val y = b0 * x + z1
        z1 = b1 * x - a1 * y + z2
        z2 = b2 * x - a2 * y
        return y.toFloat()
    }
}
