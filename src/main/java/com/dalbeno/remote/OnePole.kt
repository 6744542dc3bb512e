package com.dalbeno.remote

import kotlin.math.PI
import kotlin.math.exp

/** One-pole lowpass used for the maximizer band split. */
internal class OnePole(rate: Int, hz: Double) {
    /**
     * At 48 kHz and 150 Hz, a ≈ 0.9806; a higher hz lowers a and lets more through.
     */
    private val a = exp(-2.0 * PI * hz / rate).toFloat()
    private var y = 0f
    fun lp(x: Float): Float { y = a * y + (1 - a) * x; return y }
}
