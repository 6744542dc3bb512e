/*
 * Plain JUnit tests pin the numeric rules of the vocal chain. They cover settings parsing and
 * clamping, pitch tracking, snapping and key finding, the KaraokeFx gate, equaliser and limiter,
 * SoundMatch's curve fit and echo finder, and trimming a take before matching. Signals run at
 * 22050 Hz. Levels are compared as dB of mean square over the later half of each buffer.
 * SoundMatch's respDb, reached by name through call, gives the reference response that measured
 * filters must reproduce.
 */
package com.dalbeno.remote

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TakeRulesTest {
    /**
     * Mean square over the last half, in dB: a sine of amplitude 0.1 has mean square 0.005, about
     * -23 dB.
     */
    private fun db(x: FloatArray) = 10 * Math.log10(x.takeLast(x.size / 2).sumOf { it.toDouble() * it } / (x.size / 2))
    private fun respDb(type: Int, g: Double, f0: Double, f: Double) = call(SoundMatch, "respDb", type, g, f0, f) as Double
    /**
     * 24 third-octave centres: index 13 is 1000 Hz, index 0 is 2^(-13/3) kHz, about 49.6 Hz, and
     * index 23 about 10.08 kHz.
     */
    private val bands = DoubleArray(24) { Math.pow(2.0, (it - 13) / 3.0) * 1000.0 }
    /**
     * All effects off, so each check switches on only the stage it measures.
     */
    private val dryFx = VoxSettings(gateOn = false, eqOn = false, compOn = false, dessOn = false, echoOn = false, revOn = false)

    @Test fun voxSettingsClampAndFallBack() {
        // Out-of-range values are clamped (gateDb -100 to -80, echoMs 1000 to 450, tuneKey 14 to
        // 11). maxAmt is read as maxProc, and unset keys keep defaults such as revLvl 0.5.
        val s = VoxSettings.parse("{\"gateDb\":-100,\"echoMs\":1000,\"tuneKey\":14,\"maxAmt\":0.9,\"revOn\":false}")
        assertEquals(-80f, s.gateDb); assertEquals(450f, s.echoMs); assertEquals(11, s.tuneKey); assertEquals(0.9f, s.maxProc)
        assertEquals(false, s.revOn); assertEquals(0.5f, s.revLvl)
        // Given both, maxProc wins over maxAmt.
        assertEquals(0.1f, VoxSettings.parse("{\"maxAmt\":0.9,\"maxProc\":0.1}").maxProc)
        // Truncated JSON yields all defaults rather than throwing.
        assertEquals(VoxSettings(), VoxSettings.parse("{\"gateDb\":"))
        assertEquals(VoxSettings(), VoxSettings.parse("{}"))
        // The tune signature is mode/key/flag with default key -1; tune loud and harm off give
        // empty signatures.
        assertEquals("robot/-1/false", VoxSettings(tune = "robot").tuneSig())
        assertEquals("", VoxSettings(tune = "loud").tuneSig())
        assertEquals("", VoxSettings(harm = "off").harmSig())
    }

    @Test fun pitchTuneTracksSnapsAndFindsTheKey() {
        // The note's frequency is passed to voice twice; 57.2 gives 440·2^(-11.8/12), about 222.6
        // Hz.
        fun sung(midi: Double) = voice(2.0, 440 * Math.pow(2.0, (midi - 69) / 12), 440 * Math.pow(2.0, (midi - 69) / 12))
        val robot = PitchTune.MODES.getValue("robot")
        val t = PitchTune.track(sung(57.2), 22050)
        val voiced = t.midi.filter { !it.isNaN() }
        // Unvoiced frames are NaN, and more than half must carry a pitch.
        assertTrue(voiced.size > t.midi.size / 2)
        // The vibrato swings ±0.3 semitone around the note.
        assertEquals(57.2, voiced.average(), 0.1)
        // A take just short of one window plus the longest lag has no whole frame to search.
        assertEquals(0, PitchTune.track(sung(57.2).copyOf(800), 22050).midi.size)
        // In C major a held 61.1 snaps up to D (62), a held 57.2 down to A (57); with no key, 61.1 goes to 61.
        for ((midi, key, shift) in listOf(Triple(61.1, 0, 0.9), Triple(57.2, 0, -0.2), Triple(61.1, -1, -0.1)))
            // Only the last of thirty held frames is compared, to 1e-9, so the final shift must be
            // exactly the snapped note minus the sung one.
            assertEquals(shift, PitchTune.shifts(PitchTune.Track(DoubleArray(30) { midi }, 220, 0), robot, key, false).last(), 1e-9)
        val held = PitchTune.Track(DoubleArray(40) { 60.0 }, 220, 0)
        // On a held C in C major, flag true puts the harmony 4 semitones up at E; false puts it 3
        // down at A.
        assertEquals(4.0, PitchTune.harmonyShifts(held, 0, false, true).last(), 0.01)
        assertEquals(-3.0, PitchTune.harmonyShifts(held, 0, false, false).last(), 0.01)
        val cMajor = PitchTune.Track(listOf(60, 62, 64, 65, 67, 69, 71, 60, 64, 67, 60, 67).flatMap { n -> List(10) { n.toDouble() } }.toDoubleArray(), 220, 0)
        assertEquals(0 to false, PitchTune.estimateKey(cMajor))
        val aMinor = PitchTune.Track(listOf(57, 59, 60, 62, 64, 65, 67, 57, 60, 64, 57, 64).flatMap { n -> List(10) { n.toDouble() } }.toDoubleArray(), 220, 0)
        assertEquals(9 to true, PitchTune.estimateKey(aMinor))
    }

    @Test fun karaokeFxGatesEqualisesAsSoundMatchModelsAndLimits() {
        // A fresh KaraokeFx per run, fed one sample at a time, so no state carries between runs.
        fun run(s: VoxSettings, x: FloatArray) = KaraokeFx(22050).let { fx -> FloatArray(x.size) { fx.process(x[it], s) } }
        val gate = dryFx.copy(gateOn = true, gateDb = -40f)
        // A 0.001 tone, about -60 dB, under the -40 dB gate drops by 20·log10(0.06), about 24.4
        // dB; a 0.1 tone, about -20 dB, passes unchanged.
        assertEquals(20 * Math.log10(0.06), db(run(gate, tone(440.0, 66150, 0.001))) - db(tone(440.0, 66150, 0.001)), 0.5)
        assertEquals(0.0, db(run(gate, tone(440.0, 22050, 0.1))) - db(tone(440.0, 22050, 0.1)), 0.1)

        val eq = dryFx.copy(eqOn = true, lowCut = 120f, lowDb = -5f, midDb = 4f, mDb = -3f, presDb = 6f, hiDb = 3f, hiHz = 7000f)
        for (f in listOf(70.0, 350.0, 1200.0, 3000.0, 9000.0)) {
            // Type 0 at 60, 350, 1000 and 3000 Hz carries lowDb, midDb, mDb and presDb, type 1 at
            // hiHz carries hiDb, and type 2 at 120 Hz models lowCut; the per-stage dB responses
            // add.
            val model = respDb(0, -5.0, 60.0, f) + respDb(0, 4.0, 350.0, f) + respDb(0, -3.0, 1000.0, f) +
                respDb(0, 6.0, 3000.0, f) + respDb(1, 3.0, 7000.0, f) + respDb(2, 0.0, 120.0, f)
            assertEquals(model, db(run(eq, tone(f, 22050, 0.05))) - db(tone(f, 22050, 0.05)), 0.2)
        }
        // With every effect off, a 3.0 amplitude tone still meets the limit: 0.95·tanh(0.89/0.95)
        // is about 0.697.
        val loud = run(dryFx, tone(440.0, 22050, 3.0))
        // Peaks are held to 0.89 before the tanh.
        assertEquals(0.95 * Math.tanh(0.89 / 0.95), loud.maxOf { Math.abs(it) }.toDouble(), 0.01)
    }

    @Test fun soundMatchFitsAKnownCurveAndFindsAKnownEcho() {
        val g = doubleArrayOf(-4.0, 3.0, -2.0, 5.0, 2.0); val fr = doubleArrayOf(60.0, 350.0, 1000.0, 3000.0, 8000.0)
        // A target curve from five known filters, the last of type 1. fitEq must recover each
        // centre exactly, each gain within 0.5 dB, no low cut and residual under 0.3.
        val d = DoubleArray(24) { b -> (0 until 5).sumOf { k -> respDb(if (k == 4) 1 else 0, g[k], fr[k], bands[b]) } }
        val fit = SoundMatch.fitEq(d)
        assertTrue(fit.err < 0.3)
        assertEquals(0, fit.cut)
        for (k in 0 until 5) { assertEquals(fr[k], fit.fr[k], 0.0); assertEquals(g[k], fit.g[k], 0.5) }

        val dry = voice(3.0, 180.0, 300.0)
        // A half-level copy 6615 samples late, which is 300 ms at 22050 Hz, is what echo must
        // report first.
        val wet = FloatArray(dry.size) { i -> dry[i] + 0.5f * (if (i >= 6615) dry[i - 6615] else 0f) }
        val e = SoundMatch.echo(wet)
        assertEquals(300.0, e[0], 1.0)
        assertTrue(e[2] > 40 && e[1] > 0.02)

        // Progress ends at exactly 1, with an echo found and without.
        for (ref in listOf(wet, dry)) {
            val seen = ArrayList<Double>()
            SoundMatch.match(ref, voice(3.0), 1f) { seen.add(it) }
            assertEquals(1.0, seen.last(), 1e-9); assertTrue(seen.all { it <= 1.0 })
        }
    }

    @Test fun voiceForMatchTrimsTheCountIn() {
        val f = File.createTempFile("take", ".wav")
        // Written as 16-bit WAV, so samples come back quantised.
        val take = voice(4.0, lead = 1.2)
        RefAudio.writeWav(f, take, 22050)
        val p = TakePlayer().apply { load(f, "t") }
        val v = p.voiceForMatch()!!
        // Exactly 22050 samples, one second, are cut from the front.
        assertEquals(take.size - 22050, v.size)
        // Sample 5000 of the trimmed voice is take sample 27050 after 16-bit rounding: scaled by
        // 32767, truncated, then divided by 32768 on read.
        assertEquals((take[22050 + 5000] * 32767).toInt() / 32768f, v[5000], 1e-6f)
        RefAudio.writeWav(f, voice(2.5, lead = 1.2), 22050)
        p.load(f, "t")
        // A 2.5 s take with the same lead gives no voice to match.
        assertNull(p.voiceForMatch())
    }
}
