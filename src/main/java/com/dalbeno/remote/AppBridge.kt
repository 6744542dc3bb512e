package com.dalbeno.remote

import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The object the page reaches as QCApp. Calls arrive on a WebView thread; what touches views goes
 * through the activity's runOnUiThread. It holds the app's TakePlayer.
 */
class AppBridge(private val a: RemoteActivity) {
    private val player = TakePlayer()
    @Volatile private var recorder: AudioRecord? = null
    private var recThread: Thread? = null
    private var recorded = ShortArray(0)

    // ---- TV ----
    @JavascriptInterface fun tvAddress(): String = a.tvAddress()
    @JavascriptInterface fun pickTv() = a.runOnUiThread { a.pickTv() }

    // ---- phone and USB songs ----
    @JavascriptInterface fun phoneMedia(): String = PhoneMedia.json(a)
    @JavascriptInterface fun usbMedia(): String = PhoneMedia.usbJson(a)
    @JavascriptInterface fun askMediaAccess() = a.askMediaAccess()
    @JavascriptInterface fun askFolderAccess() = a.askFolderAccess()
    @JavascriptInterface fun askUsbAccess() = a.askUsbAccess()
    @JavascriptInterface fun lyrics(id: String): String = PhoneMedia.lyricsText(a, id)
    @JavascriptInterface fun saveLyrics(id: String, text: String): String = PhoneMedia.saveLyrics(a, id, text)
    @JavascriptInterface fun url(id: String): String = PhoneMedia.url(a, id)

    /** Hands a phone song to the TV; returns the TV's answer, or "" with no link or no TV. */
    @JavascriptInterface fun playOnTv(id: String, title: String): String {
        val tv = a.tvAddress()
        val link = PhoneMedia.url(a, id)
        if (tv.isEmpty() || link.isEmpty()) return ""
        fun side(ext: String) = link.replace("?", "$ext?")
        val body = JSONObject().put("id", "ph_$id").put("title", title).put("ext", PhoneMedia.ext(id)).put("url", link)
            .put("cdg", if (PhoneMedia.hasCdg(id)) side(".cdg") else "")
            .put("lyrics", if (PhoneMedia.hasLyrics(id)) side(".txt") else "").toString()
        return try {
            val c = URL("http://$tv/api/play").openConnection() as HttpURLConnection
            c.connectTimeout = 3000; c.readTimeout = 60_000; c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
            (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
        } catch (e: Exception) { "" }
    }

    // ---- takes ----
    /** Records the microphone, mono 16-bit at 22050 Hz, until stopTake. */
    @JavascriptInterface fun startTake() = a.withMic {
        endRecording()
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 8192))
                .also { it.startRecording() }
        } catch (e: Exception) { return@withMic }
        recorder = r
        recThread = thread(name = "rec") {
            var out = ShortArray(RATE * 10); var n = 0
            while (recorder === r) {
                if (out.size - n < 2048) out = out.copyOf(out.size * 2)
                val k = r.read(out, n, 2048); if (k < 0) break; n += k
            }
            recorded = out.copyOf(n)
        }
    }

    private fun endRecording(): ShortArray {
        val r = recorder ?: return ShortArray(0)
        recorder = null
        recThread?.join(2000); recThread = null
        try { r.stop(); r.release() } catch (e: Exception) { }
        return recorded.also { recorded = ShortArray(0) }
    }

    /** Ends the recording, saves it as the take and loads it; its length in seconds, 0 with none. */
    @JavascriptInterface fun stopTake(): Double {
        val x = endRecording()
        if (x.isEmpty()) return 0.0
        val f = File(a.filesDir, "take.wav")
        RefAudio.writeWav(f, FloatArray(x.size) { x[it] / 32768f }, RATE)
        return if (player.load(f, "take")) x.size.toDouble() / RATE else 0.0
    }

    @JavascriptInterface fun setVox(json: String) { player.vox = VoxSettings.parse(json) }
    @JavascriptInterface fun playTake(sec: Double) = player.play(sec)
    @JavascriptInterface fun pauseTake() = player.pause()
    @JavascriptInterface fun takePosition(): Double = player.position()
    /** While the page scans through the take, it plays at a quarter of full volume. */
    @JavascriptInterface fun setScanVolume(on: Boolean) { player.volume = if (on) 0.25f else 1f }

    /** Renders the take through the effects as a stereo WAV and shares it. */
    @JavascriptInterface fun exportTake(): Boolean {
        val x = player.render() ?: return false
        val f = File(File(a.cacheDir, "takes").apply { mkdirs() }, "take.wav")
        RefAudio.writeWav(f, x, player.sampleRate, 2)
        val uri = FileProvider.getUriForFile(a, "${a.packageName}.files", f)
        val send = Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        a.runOnUiThread { a.startActivity(Intent.createChooser(send, "Share take")) }
        return true
    }

    /** Matches the take against the reference song at [url]; the page gets qcMatched. */
    @JavascriptInterface fun matchTake(url: String) {
        val user = player.voiceForMatch(); val level = player.levelGain
        thread(name = "match") {
            val ref = RefAudio.decode(a, Uri.parse(url))
            if (ref == null || user == null) { a.js("window.qcMatched&&qcMatched(null)"); return@thread }
            val r = SoundMatch.match(ref, user, level) { p -> a.js("window.qcMatchProgress&&qcMatchProgress($p)") }
            a.js("window.qcMatched&&qcMatched(${r.json})")
        }
    }

    /** Ends a recording and pauses the take's playback; the take stays loaded. */
    @JavascriptInterface fun stop() { endRecording(); player.pause() }

    companion object { private const val RATE = 22050 }
}
