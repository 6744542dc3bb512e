package com.dalbeno.remote

/**
 * Plate reverb: input diffusion followed by a two-sided figure-eight tank of all-passes and delay lines.
 * Tap indices are given at 29761 Hz and scale linearly with sample rate; [decay] is the tank loop gain.
 */
class Plate(rate: Int, decay: Float = 0.78f) {
    @Volatile var decay: Float = decay
    /** Pre-delay in milliseconds. */
    @Volatile var preMs: Float = 40f

    /**
     * Scales tap counts given at 29761 Hz. At 48000 Hz it is about 1.613, so a 4523 tap becomes
     * 7294 samples.
     */
    private val rateScale = rate / 29761.0

    private inner class Line(n: Int) {
        /**
         * The buffer is never shorter than 2 samples, however small rateScale gets.
         */
        val buffer = FloatArray((n * rateScale).toInt().coerceAtLeast(2))
        var writeIndex = 0

        fun push(v: Float) {
            buffer[writeIndex] = v
            writeIndex = (writeIndex + 1) % buffer.size
        }

        fun tap(d: Int): Float {
            // Clamped to 1..size. 1 is the newest sample, and size is the oldest, the same slot
            // last() reads.
            val i = (d * rateScale).toInt().coerceIn(1, buffer.size)
            return buffer[(writeIndex - i + buffer.size) % buffer.size]
        }

        /**
         * This is the slot the next push overwrites, holding the sample pushed buffer.size steps
         * ago.
         */
        fun last(): Float = buffer[writeIndex]
    }

    private inner class AllPass(n: Int, val gain: Float) {
        val line = Line(n)
        fun run(x: Float): Float {
            // Must be read before push, which overwrites this slot.
            val last = line.last()
            val y = x + gain * last
            line.push(y)
            return last - gain * y
        }
    }

    private val pre = Line(4523)
    private val dif: List<AllPass> = listOf(AllPass(142, 0.75f), AllPass(107, 0.75f), AllPass(379, 0.625f), AllPass(277, 0.625f))
    private val bandwidth = 0.75f  // input bandwidth pole
    private val damp = 0.35f       // tank damping pole
    private val apL = AllPass(672, -0.70f);  private val dL1 = Line(4453);  private val ap2L = AllPass(1800, 0.50f);  private val dL2 = Line(3720)
    private val apR = AllPass(908, -0.70f);  private val dR1 = Line(4217);  private val ap2R = AllPass(2656, 0.50f);  private val dR2 = Line(3163)

    private var bandwidthState = 0f
    private var lpL = 0f
    private var lpR = 0f

    /** Right-side wet of the tank from the last [run]; [run] returns the left side. */
    var right = 0f; private set

    fun run(x: Float): Float {
        pre.push(x)
        // preMs becomes a 29761 Hz count that tap scales again. 40 ms gives 1190, about 1919
        // samples at 48000 Hz. Longer delays clamp to the pre line's oldest sample.
        val preDelay = pre.tap(maxOf(1, (preMs / 1000f * 29761).toInt()))
        bandwidthState += bandwidth * (preDelay - bandwidthState)
        var y = bandwidthState
        for (d in dif) y = d.run(y)
        // Read once so both tank halves use the same gain for this sample even if decay is changed
        // meanwhile.
        val decay = this.decay
        // Both cross-feeds are taken before either side pushes, so each side sees the other's
        // previous output.
        val fromRight = dR2.last() * decay
        val fromLeft = dL2.last() * decay
        dL1.push(apL.run(fromRight + y))
        // One-pole lowpass with coefficient 0.65 from damp.
        lpL += (1f - damp) * (dL1.last() - lpL)
        dL2.push(ap2L.run(lpL * decay))
        dR1.push(apR.run(y + fromLeft))
        lpR += (1f - damp) * (dR1.last() - lpR)
        dR2.push(ap2R.run(lpR * decay))
        // Output taps per channel, each scaled by 0.6.
        right = 0.6f * (dR1.tap(353) + dR1.tap(3627) - ap2R.line.tap(1228) + dR2.tap(2673) -
                dL1.tap(2111) - ap2L.line.tap(335) - dL2.tap(121))
        return 0.6f * (dL1.tap(266) + dL1.tap(2974) - ap2L.line.tap(1913) + dL2.tap(1996) -
                dR1.tap(1990) - ap2R.line.tap(187) - dR2.tap(1066))
    }
}
