package com.dalbeno.remote

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Plays a recorded take back through the karaoke effects, rendered locally on the
 * phone: the take WAV is decoded into PCM once and run through KaraokeFx per sample,
 * honoring the current VoxSettings. Seek = restart the feed at a new frame.
 */
class TakePlayer {
    @Volatile private var track: AudioTrack? = null
    @Volatile private var run = false
    private var thread: Thread? = null
    private var frames = 0L
    private var file: File? = null
    var name = ""; private set
    @Volatile var volume = 1f
        set(v) { field = v
            try { track?.setVolume(v) } catch (_: Exception) {}
        }

    // The player reads the live settings each block; changing them re-bakes the
    // tune/harmony layers for the loaded take.
    @Volatile var vox: VoxSettings = VoxSettings()
        set(v) { field = v; retune() }
    // Tuned voice, baked off the feed thread for the signature held in tunedSig.
    @Volatile private var tuned: FloatArray? = null
    @Volatile private var tunedSig = ""
    // Serializes the bake workers so they don't interleave read-compute-publish.
    private val tuneLock = Object()
    private var pitchTrack: PitchTune.Track? = null
    // Harmony voices and the signature they were rendered for (separate from tunedSig).
    @Volatile private var hUp: FloatArray? = null
    @Volatile private var hDown: FloatArray? = null
    @Volatile private var harmSig = ""

    /**
     * Returns up to [sec] seconds of the dry take as floats, starting at the first
     * half-second block louder than 10% of the loudest one (trims the count-in), or
     * null when there is no take or less than 3 s of it remains.
     */
    fun voiceForMatch(sec: Int = 15): FloatArray? {
        val x = pcm ?: return null
        // secN is half a second of samples, e.g. 11025 at 22050 Hz. A trailing partial block gets
        // no RMS, though it can still be copied out.
        val secN = rate / 2
        val nSec = x.size / secN
        val rms = DoubleArray(nSec) { s ->
            var e = 0.0
            for (i in 0 until secN) { val v = x[s * secN + i] / 32768.0; e += v * v }
            sqrt(e / secN)
        }
        // A take shorter than half a second has no blocks, so it returns null here.
        val peak = rms.maxOrNull() ?: return null
        if (peak <= 0.0) return null
        val band = peak * 0.1
        var start = -1                        // first audible block → trim the count-in
        for (s in 0 until nSec) if (rms[s] > band) { start = s; break }
        val from = start.coerceAtLeast(0) * secN
        val to = min(x.size, from + sec * rate)
        // E.g. sec = 15 at 22050 Hz copies at most 330750 samples, and needs at least 66150 after
        // the trim.
        if (to - from < rate * 3) return null  // < 3s of audible singing -> unscored
        val out = FloatArray(to - from)
        for (i in out.indices) out[i] = x[from + i] / 32768f
        return out
    }

    /** Render the whole take plus a 3 s tail through the fx chain (stereo interleaved). */
    fun render(): FloatArray? {
        val x = pcm ?: return null
        val c = vox
        val tb = tuned
        // Same match test as the feed loop, so the export sounds like playback.
        val tuneHot = tb != null && tb.size == x.size && c.tuneSig().isNotEmpty() && tunedSig == c.tuneSig()
        val hu = hUp
        val hd = hDown
        val harmHot = c.harmSig().isNotEmpty() && harmSig == c.harmSig()
        val fx = KaraokeFx(rate, level)
        val total = x.size + rate * 3
        val out = FloatArray(total * 2)
        for (i in 0 until total) {
            val dry = if (i < x.size) voiceAt(x, i, c, tb, tuneHot, hu, hd, harmHot) else 0f
            fx.process(dry, c)
            out[i * 2] = fx.outL; out[i * 2 + 1] = fx.outR
        }
        return out
    }

    /**
     * One dry voice sample: the tuned snapshot (or raw take) plus the harmony voices
     * at harmLvl when they match the current settings.
     */
    private fun voiceAt(x: ShortArray, i: Int, c: VoxSettings, tb: FloatArray?,
                        useTune: Boolean, hu: FloatArray?, hd: FloatArray?,
                        useHarm: Boolean): Float {
        var v = if (useTune) tb!![i] else x[i] / 32768f
        if (useHarm) {
            if (hu != null) v += c.harmLvl * hu[i]
            if (hd != null) v += c.harmLvl * hd[i]
        }
        return v
    }

    /** Bake the tune and harmony layers off the feed thread whenever the fx change;
     *  the pitch analysis runs once per take. */
    private fun retune() {
        val c = vox
        val sig = c.tuneSig()
        val hSig = c.harmSig()
        // Nothing to bake when each layer is either off (empty signature) or already built for
        // these settings.
        if ((sig.isEmpty() || sig == tunedSig) && (hSig.isEmpty() || hSig == harmSig)) return
        val x = pcm ?: return
        val rate = rate
        val th = Thread({
            synchronized(tuneLock) {
                // A newer take may have been set while we waited on the lock — bail
                // without publishing so a stale bake never clobbers the current take.
                if (pcm !== x) return@Thread
                val cc = vox
                val n = x.size
                val xf = FloatArray(n) { x[it] / 32768f }
                // The pitch analysis is cached per take; load() and stop() clear it, so it never
                // outlives its take.
                val t = pitchTrack ?: PitchTune.track(xf, rate).also { pitchTrack = it }
                val tSig = cc.tuneSig()
                if (tSig.isNotEmpty() && tSig != tunedSig) {
                    val mode = PitchTune.MODES[cc.tune]
                    if (mode != null) {
                        val y = PitchTune.render(xf, rate, t,
                            PitchTune.shifts(t, mode, cc.tuneKey, cc.tuneMinor))
                        // The take may have been replaced during the long render, so the identity
                        // check is repeated before publishing.
                        if (pcm === x) { tuned = y; tunedSig = tSig }
                    }
                }
                // Harmony voices (straight off the track, independent of the tune layer).
                val hs = cc.harmSig()
                if (hs.isNotEmpty() && hs != harmSig) {
                    val (hk, hm) = if (cc.tuneKey >= 0) cc.tuneKey to cc.tuneMinor
                                   else PitchTune.estimateKey(t)
                    val hu = if (cc.harm == "up" || cc.harm == "both")
                        PitchTune.harmony(xf, rate, t,
                            PitchTune.harmonyShifts(t, hk, hm, true)) else null
                    val hd = if (cc.harm == "down" || cc.harm == "both")
                        PitchTune.harmony(xf, rate, t,
                            PitchTune.harmonyShifts(t, hk, hm, false)) else null
                    if (pcm === x) { hUp = hu; hDown = hd; harmSig = hs }
                }
            }
            // If the fx changed while we rendered, come around again for the new settings.
            if (pcm === x && (vox.tuneSig() != sig || vox.harmSig() != hSig)) retune()
        }, "tune")
        // Below normal priority so the bake can't starve the feed thread.
        th.priority = Thread.NORM_PRIORITY - 1
        th.start()
        tuneThread = th
    }

    private var tuneThread: Thread? = null

    private var rate = 22050
    private var dataOff = 44L
    @Volatile private var pcm: ShortArray? = null      // whole take, decoded once
    private var level = 1f                             // post-gain toward target loudness

    val sampleRate get() = rate
    val levelGain get() = level

    /** Gain that brings the take's average voiced mean-square level to an RMS of about 0.1. */
    private fun measure(raf: RandomAccessFile): Float {
        raf.seek(dataOff)
        // 50 ms of 16-bit samples per read, e.g. 1102 samples (2204 bytes) at 22050 Hz. max(1, …)
        // keeps the buffer non-empty.
        val buf = ByteArray(max(1, rate / 20) * 2)
        var sum = 0.0; var count = 0L
        while (true) {
            val n = raf.read(buf); if (n < 2) break
            val s = n / 2
            var acc = 0.0
            for (k in 0 until s) {
                // Little-endian sample. The high byte is left signed so the sign carries into the
                // Int.
                val v = (buf[k * 2].toInt() and 0xff) or (buf[k * 2 + 1].toInt() shl 8)
                val f = v.toShort() / 32768.0
                acc += f * f
            }
            val rms = acc / s
            // A mean square of 3.2e-5 is an RMS of about 0.0057, roughly -45 dBFS.
            if (rms > 3.2e-5) { sum += rms; count++ }    // skip near-silent blocks
        }
        // Fewer than ten voiced 50 ms blocks (about half a second) is too little to measure, so
        // unity gain is used.
        if (count < 10) return 1f
        val target = 0.1                     // ~-20dB
        // E.g. an average mean square of 0.0025 (RMS 0.05) gives a gain of 2. The clamp keeps it
        // within 0.25 to 8.
        return (target / sqrt(sum / count)).toFloat().coerceIn(0.25f, 8f)
    }

    val isPlaying get() = run

    /** Load a take's raw wav (header skipped), measure its level, decode the PCM once. */
    fun load(f: File, n: String): Boolean { stop()
        try {
        RandomAccessFile(f, "r").use { raf ->
            val hdr = ByteArray(44); raf.readFully(hdr)
            fun u32(i: Int) = (hdr[i].toLong() and 0xff) or ((hdr[i+1].toLong() and 0xff) shl 8) or
                ((hdr[i+2].toLong() and 0xff) shl 16) or ((hdr[i+3].toLong() and 0xff) shl 24)
            val sr = u32(24).toInt()
            // The sample rate is read at header byte 24, and out-of-range values fall back to
            // 22050. Every 2 bytes after the 44-byte header count as one frame.
            rate = if (sr in 8000..96000) sr else 22050; dataOff = 44L
            frames = (raf.length() - dataOff) / 2
            level = measure(raf)
            // Decode the whole take to PCM once.
            raf.seek(dataOff)
            val buf = ByteArray((frames * 2).toInt())
            raf.readFully(buf)
            pcm = ShortArray(frames.toInt()) { i ->
                ((buf[i * 2].toInt() and 0xff) or (buf[i * 2 + 1].toInt() shl 8)).toShort()
            }
        }
        } catch (_: Throwable) { return false }
        tuned = null; tunedSig = ""; pitchTrack = null; hUp = null; hDown = null; harmSig = ""
        file = f; name = n
        retune()   // a loaded take re-bakes the live layers for its audio
        return true
    }

    /** Current playback position in seconds. */
    fun position(): Double = (track?.let {
        // playbackHeadPosition is a 32-bit counter that can wrap, so it is read as unsigned. It
        // counts frames since this track began, and each play() starts a new track at startFrame,
        // so the two are added.
        val head = try { it.playbackHeadPosition.toLong() and 0xffffffffL } catch (_: Exception) { 0L }
        head + startFrame
    } ?: startFrame).toDouble() / rate
    @Volatile private var startFrame = 0L

    /** Play from [sec] with the fx. Call again to reposition (restarts feed). */
    fun play(sec: Double) {
        val f = file ?: return
        stopThread()
        // Clamped so a seek before the start or past the end stays inside the take.
        startFrame = (sec * rate).toLong().coerceIn(0L, frames)
        run = true
        thread = Thread({ loop(f) }, "take").also { it.start() }
    }

    /** Pause: keep the position for the next play()/seek. */
    fun pause() { if (!run) return
        val pos = position(); stopThread()
        startFrame = (pos * rate).toLong().coerceIn(0L, frames) }

    fun stop() { stopThread(); file = null; name = ""; pcm = null; tuned = null; tunedSig = ""; pitchTrack = null; hUp = null; hDown = null; harmSig = "" }

    private fun stopThread() { run = false
        // Join before release: the feed loop writes to the track, so releasing it under
        // a running thread risks touching a freed native object. The loop checks `run`
        // each block.
        thread?.let { try { it.join(400) } catch (_: Exception) {} }; thread = null
        // Pause and flush drop the queued audio so nothing from the old position sounds after
        // release.
        track?.let { t -> try { t.pause(); t.flush(); t.release() } catch (_: Exception) {} }; track = null }

    // One local stereo 16-bit media AudioTrack at the take's rate, fed in stream mode.
    private fun loop(f: File) {
        val ch = AudioFormat.CHANNEL_OUT_STEREO
        val fmt = AudioFormat.ENCODING_PCM_16BIT
        val minBuf = AudioTrack.getMinBufferSize(rate, ch, fmt)
        val t = try {
            val ab = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            val af = AudioFormat.Builder().setSampleRate(rate).setEncoding(fmt).setChannelMask(ch).build()
            AudioTrack.Builder().setAudioAttributes(ab).setAudioFormat(af)
                .setBufferSizeInBytes(maxOf(minBuf, 8192)).setTransferMode(AudioTrack.MODE_STREAM).build()
        } catch (_: Exception) { run = false; return }
        track = t
        try { t.setVolume(volume); t.play() } catch (_: Exception) { run = false; return }
        // Stream the PCM in fixed blocks through the fx chain, in stereo; seeking
        // starts at a new frame.
        val fx = KaraokeFx(rate, level)
        val block = 1024
        val out = ShortArray(block * 2)      // L,R interleaved
        val src = pcm ?: return
        var pos = startFrame.toInt()
        try {
        while (run && pos < src.size) {
            val n = minOf(block, src.size - pos)
            // Settings change live; recheck per block which bakes match them.
            val c = vox
            val tb = tuned
            // The tuned snapshot is used only when it has one sample per take frame and was baked
            // for the current tune signature; otherwise the raw take plays. This is rechecked per
            // block so a bake that finishes mid-play takes effect right away.
            val tuneHot = tb != null && tb.size == src.size && c.tuneSig().isNotEmpty() && tunedSig == c.tuneSig()
            val hu = hUp; val hd = hDown
            val harmHot = c.harmSig().isNotEmpty() && harmSig == c.harmSig()
            for (k in 0 until n) {
                fx.process(voiceAt(src, pos + k, c, tb, tuneHot, hu, hd, harmHot), c)
                out[k * 2] = (fx.outL * 32767f).toInt().toShort()
                out[k * 2 + 1] = (fx.outR * 32767f).toInt().toShort()
            }
            pos += n
            // The count is in shorts: n stereo frames are n * 2 values.
            t.write(out, 0, n * 2)
        }
        // 4 s ring-out so the reverb tail isn't cut off at the end of the take.
        var tail = rate * 4
        while (run && tail > 0) {
            val n = minOf(block, tail)
            val c = vox
            for (k in 0 until n) {
                fx.process(0f, c)
                out[k * 2] = (fx.outL * 32767f).toInt().toShort()
                out[k * 2 + 1] = (fx.outR * 32767f).toInt().toShort()
            }
            t.write(out, 0, n * 2)
            tail -= n
        }
        } catch (_: Exception) { /* track released mid-write (stop/pause) — break out cleanly */ }
        // Played to the end of the ring-out: playback ends there and the track is released.
        if (run) { run = false; track = null; startFrame = frames + rate * 4L; try { t.release() } catch (_: Exception) {} }
    }
}
