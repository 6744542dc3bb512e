/*
 * Decodes the first audio track behind a URI into mono floats by averaging each interleaved frame,
 * then passes that buffer and its decoded rate to SoundMatch.resample. decode feeds compressed
 * samples and drains PCM in one loop, taking rate, channel count and sample encoding from the
 * latest output format. FloatList collects samples in a float array that doubles when full.
 * writeWav goes the other way, packing floats as 16-bit PCM behind a 44-byte RIFF/WAVE header.
 */
package com.dalbeno.remote

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Decode a reference track to mono float, resampled through SoundMatch. Returns null on any failure or when
 *  under a second of audio is decoded. A capped duration keeps a long stream from ballooning memory. */
object RefAudio {

    fun decode(ctx: Context, uri: Uri, maxSec: Int = 300): FloatArray? {
        val ex = MediaExtractor(); var dec: MediaCodec? = null
        try {
            ex.setDataSource(ctx, uri, null)
            var track = -1; var format: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                // A track with no MIME string is treated as non-audio; the first "audio/" track
                // wins.
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) { track = i; format = f; break }
            }
            val fmt = format ?: return null
            if (track < 0) return null
            ex.selectTrack(track)
            val codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!).also { dec = it }
            codec.configure(fmt, null, null, 0); codec.start()
            // These container values hold until the decoder reports its own output format; isFloat
            // starts false, so 16-bit samples are assumed until then.
            var rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val out = FloatList()
            val info = MediaCodec.BufferInfo()
            var sawIn = false; var sawOut = false; var isFloat = false
            while (!sawOut) {
                if (!sawIn) {
                    // The timeout is in microseconds, so each dequeue waits at most 10 ms.
                    val ii = codec.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val buf = codec.getInputBuffer(ii)!!
                        val n = ex.readSampleData(buf, 0)
                        // A negative count means the extractor is exhausted; an empty buffer
                        // flagged end-of-stream makes the decoder flush, and sawIn stops further
                        // input.
                        if (n < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); sawIn = true }
                        else { codec.queueInputBuffer(ii, 0, n, ex.sampleTime, 0); ex.advance() }
                    }
                }
                val oi = codec.dequeueOutputBuffer(info, 10_000)
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val f = codec.outputFormat
                    rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    isFloat = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        f.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                } else if (oi >= 0) {
                    val buf = codec.getOutputBuffer(oi)!!.order(ByteOrder.LITTLE_ENDIAN)
                    buf.position(info.offset); buf.limit(info.offset + info.size)
                    if (isFloat) {
                        // Samples are interleaved, so 4096 stereo floats give 2048 frames, each
                        // the mean of its two channels.
                        val fb = buf.asFloatBuffer(); val frames = fb.remaining() / channels
                        for (i in 0 until frames) { var s = 0f; for (c in 0 until channels) s += fb[i * channels + c]; out.add(s / channels) }
                    } else {
                        val sb = buf.asShortBuffer(); val frames = sb.remaining() / channels
                        // Dividing by 32768 maps shorts into [-1, 1).
                        for (i in 0 until frames) { var s = 0f; for (c in 0 until channels) s += sb[i * channels + c] / 32768f; out.add(s / channels) }
                    }
                    codec.releaseOutputBuffer(oi, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawOut = true
                    // out.size counts mono frames, so at 44100 Hz and 300 s decoding stops once
                    // more than 13,230,000 frames are held.
                    if (out.size > rate.toLong() * maxSec) sawOut = true
                }
            }
            codec.stop(); codec.release()
            // The threshold uses the decoded rate, e.g. 48000 frames at 48 kHz.
            if (out.size < rate) return null                 // under a second of usable audio
            return SoundMatch.resample(out.toArray(), rate)
        } catch (t: Throwable) {
            // Only release is attempted here; the extractor is freed in finally on every path.
            try { dec?.release() } catch (_: Throwable) { }
            return null                                       // any decode failure
        } finally { ex.release() }
    }

    fun writeWav(f: File, x: FloatArray, rate: Int, ch: Int = 1) {
        // Two bytes per sample; x.size counts samples across all channels.
        val data = x.size * 2; val bb = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        bb.put("RIFF".toByteArray()); bb.putInt(36 + data); bb.put("WAVE".toByteArray())
        bb.put("fmt ".toByteArray()); bb.putInt(16); bb.putShort(1); bb.putShort(ch.toShort()); bb.putInt(rate)
        // Byte rate is rate·2·ch and block align 2·ch, for 16-bit samples.
        bb.putInt(rate * 2 * ch); bb.putShort((2 * ch).toShort()); bb.putShort(16)
        bb.put("data".toByteArray()); bb.putInt(data)
        // Clamping first keeps the short in range; 0.5 becomes 16383.
        for (v in x) bb.putShort((v.coerceIn(-1f, 1f) * 32767).toInt().toShort())
        FileOutputStream(f).use { it.write(bb.array()) }
    }

    /** Growable FloatArray without boxing. */
    private class FloatList { private var a = FloatArray(65_536); var size = 0; private set
        /**
         * Capacity doubles from 65,536, so growth copies are rare.
         */
        fun add(v: Float) { if (size == a.size) a = a.copyOf(a.size * 2); a[size++] = v }
        fun toArray() = a.copyOf(size) }
}
