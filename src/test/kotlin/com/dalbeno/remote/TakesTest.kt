/*
 * Robolectric tests record, play, export and match a take end to end through the QCApp bridge of a
 * live RemoteActivity. A ShadowAudioRecord source feeds a prepared voice as 16-bit samples. The
 * Speaker shadow collects what the app writes to AudioTrack, and the Decoders shadow counts codec
 * releases. Background work is awaited with waitFor on visible state, such as player fields read
 * with field or the WebView's last evaluated script. setUp remembers a host and grants the
 * microphone before the activity starts. tearDown calls qc.stop and PhoneMedia.stopServer and
 * clears FileProvider's static cache.
 */
package com.dalbeno.remote

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.webkit.WebView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TakesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so tests can pause and resume the activity.
     */
    private lateinit var ctl: org.robolectric.android.controller.ActivityController<RemoteActivity>
    private lateinit var remote: RemoteActivity
    private lateinit var qc: AppBridge
    /**
     * The four-second voice with 0.5 s lead that each test records.
     */
    private val sung = voice(4.0, lead = 0.5)
    private val web get() = views(remote.window.decorView).filterIsInstance<WebView>().single()

    @Before fun setUp() {
        // A remembered host keeps the connect screen closed.
        app.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putString("host", "127.0.0.1:9").commit()
        // Granted before the activity starts, so startTake records without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ctl = Robolectric.buildActivity(RemoteActivity::class.java).setup(); remote = ctl.get()
        qc = shadowOf(web).getJavascriptInterface("QCApp") as AppBridge
    }

    @After fun tearDown() {
        qc.stop(); PhoneMedia.stopServer()
        // FileProvider keeps an authority's roots for the whole process; each test has a data folder of its own.
        org.robolectric.util.ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
    }

    /** Sings [x] into the microphone for one take; returns the take's length in seconds. */
    private fun record(x: FloatArray): Double {
        // Read position in x, shared with the waitFor condition below.
        var at = 0
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(b: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // Copies up to size samples per read, scaled to 16 bits (0.5 becomes 16383); once
                // x is spent it returns 0.
                val n = minOf(size, x.size - at)
                for (i in 0 until n) b[off + i] = (x[at + i] * 32767).toInt().toShort()
                at += n; return n
            }
        } }
        qc.startTake()
        // Stopping only after every sample was read keeps all of x in the take.
        waitFor("the microphone to be read") { at == x.size }
        return qc.stopTake()
    }

    @Test fun recordATake() {
        // stopTake returns samples over 22050, and take.wav is a 44-byte header plus two bytes per
        // sample; a second stopTake returns 0.
        assertEquals(sung.size / 22050.0, record(sung), 1e-9)
        assertEquals(44L + sung.size * 2, File(app.filesDir, "take.wav").length())
        assertEquals(0.0, qc.stopTake(), 0.0)
    }

    /** The phone's speaker: keeps the 16-bit PCM that the app writes. */
    @Implements(AudioTrack::class)
    class Speaker : ShadowAudioTrack() {
        /**
         * Each written block is appended under played's lock, the same lock the test takes to read
         * its size; the whole block is reported written.
         */
        @Implementation protected fun native_write_short(data: ShortArray, off: Int, size: Int, format: Int, blocking: Boolean): Int {
            synchronized(played) { for (i in 0 until size) played.add(data[off + i]) }; return size
        }
        /**
         * Static; the test clears it before the playback it measures.
         */
        companion object { val played = ArrayList<Short>() }
    }

    @Test @Config(shadows = [Speaker::class]) fun playBackThroughTheEffectsThenPauseAndLeave() {
        record(sung)
        val played = Speaker.played.apply { clear() }
        qc.setVox("{\"tune\":\"robot\",\"tuneKey\":0,\"harm\":\"up\",\"echoMs\":200}")
        val player = field(qc, "player")!!
        // Waits up to 60 s for the tune signature robot/0/false and the harmony signature
        // up/0/false to appear on the player.
        waitFor("the tune and harmony bake", 60_000) { field(player, "tunedSig") == "robot/0/false" && field(player, "harmSig") == "up/0/false" }
        qc.playTake(0.0)
        // 22050·4 shorts are two seconds of two-channel output, matching the two channels of the
        // exported WAV.
        waitFor("two seconds of playback") { synchronized(played) { played.size } >= 22050 * 4 }
        qc.pauseTake()
        // Playing from 1.5 s and pausing at once leaves the position at 1.5 within 0.1 ms.
        qc.playTake(1.5); qc.pauseTake()
        assertEquals(1.5, qc.takePosition(), 1e-4)
        // What played is the take rendered through KaraokeFx with the page's settings, tune and harmony included.
        val rendered = (player as TakePlayer).render()!!
        // The render is compared sample for sample with what played, each scaled by 32767 and
        // truncated to a short.
        for (i in 0 until 22050 * 4) assertEquals((rendered[i] * 32767f).toInt().toShort(), played[i])
        qc.setVox("{}")
        // Changed settings change the render, so it reflects the current settings.
        assertFalse(rendered.contentEquals(player.render()!!))
        // Played to its end, the take stops after the 4 s ring-out and lets the speaker go.
        qc.playTake(4.4)
        waitFor("the ring-out to end") { !player.isPlaying }
        // The end position is exact to 1e-9: take samples over 22050 plus four seconds.
        assertEquals(sung.size / 22050.0 + 4, qc.takePosition(), 1e-9); assertNull(field(player, "track"))
        // Leaving the screen stops playback and keeps the take: back on it, the take plays on from where it paused, and exports.
        qc.playTake(1.5); ctl.pause()
        assertFalse(player.isPlaying)
        assertEquals(1.5, qc.takePosition(), 1e-4)
        // Cleared before resuming, so the wait below counts only new output.
        played.clear(); ctl.resume()
        qc.playTake(qc.takePosition())
        assertTrue(player.isPlaying)
        waitFor("the take to play again") { synchronized(played) { played.size } >= 22050 }
        assertTrue(qc.exportTake())
    }

    @Test fun exportAndShareTheRenderedTake() {
        // With nothing recorded there is nothing to export.
        assertFalse(qc.exportTake())
        record(sung)
        qc.setVox("{\"revLvl\":0.8}")
        assertTrue(qc.exportTake())
        // The share chooser is only seen after the main looper idles.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val chooser = shadowOf(remote).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The take is shared through the app's FileProvider authority under takes, and the send
        // intent grants the receiver read access.
        assertEquals("content://com.dalbeno.remote.files/takes/take.wav", uri.toString())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val wav = ByteBuffer.wrap(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }).order(ByteOrder.LITTLE_ENDIAN)
        // Little-endian WAV header: offset 22 holds the channel count, 24 the sample rate, 40 the
        // data size in bytes.
        assertEquals(2, wav.getShort(22).toInt())
        assertEquals(22050, wav.getInt(24))
        // The take plus three seconds, at two channels of two bytes each.
        assertEquals((sung.size + 3 * 22050) * 4, wav.getInt(40))
        val rendered = (field(qc, "player") as TakePlayer).render()!!
        // Every 997th rendered sample, clipped to ±1 and scaled by 32767, must equal the short at
        // byte 44 + 2i.
        for (i in 0 until rendered.size step 997) assertEquals((rendered[i].coerceIn(-1f, 1f) * 32767).toInt().toShort(), wav.getShort(44 + i * 2))
    }

    /** Counts the decoders that are let go. */
    @Implements(MediaCodec::class)
    class Decoders : ShadowMediaCodec() {
        /**
         * Counts releases in a static counter that the test resets before the case it measures.
         */
        @Implementation protected fun native_release() { released++ }
        companion object { var released = 0 }
    }

    @Test @Config(shadows = [Decoders::class]) fun matchTheTakeToAPhoneSong() {
        // The reference song: the same singing, brighter and with a 200 ms echo, decoded from the phone song's link.
        val root = Files.createTempDirectory("phone").toFile()
        // Registers MediaProvider under the media authority, so MediaStore queries are answered
        // from MediaProvider.rows.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // A mounted, emulated primary volume rooted at the temporary folder.
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(StorageVolumeBuilder("primary", root,
            "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build())
        val f = File(root, "PKR_Media/ref.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) }
        // Listed in the audio collection of external_primary; PKR_Media/ is the path
        // MediaProvider's LIKE pattern is tested against.
        MediaProvider.rows.add(MediaProvider.Row(999, "external_primary", "audio", "PKR_Media/", f))
        shadowOf(app).grantPermissions(*PhoneMedia.permissions())
        // With media permissions granted, phoneMedia lists the song, and url turns its id into the
        // link the match fetches.
        val link = qc.url(JSONObject(qc.phoneMedia()).getJSONArray("items").getJSONObject(0).getString("id"))
        val dry = voice(6.0, 196.0, 247.0)
        // A half-level echo 4410 samples late (200 ms at 22050 Hz) plus 0.8 of the first
        // difference, which lifts the highs, all scaled by 0.6.
        val ref = FloatArray(dry.size) { i -> 0.6f * (dry[i] + 0.5f * (if (i >= 4410) dry[i - 4410] else 0f) + 0.8f * (if (i > 0) dry[i] - dry[i - 1] else 0f)) }
        val pcm = ByteBuffer.allocate(ref.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { ref.forEach { putShort((it * 32767).toInt().toShort()) } }.array()
        // The extractor serves this PCM for the link with a test MIME type, and that type's
        // decoder copies input to output unchanged.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.parse(link), null), MediaFormat.createAudioFormat("audio/x-pcm-test", 22050, 1), pcm)
        ShadowMediaCodec.addDecoder("audio/x-pcm-test", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })

        record(sung)
        qc.matchTake(link)
        // Up to 120 s for qcMatched; its argument is the settings JSON, which VoxSettings.parse
        // must read back.
        waitFor("the match", 120_000) { shadowOf(web).lastEvaluatedJavascript?.startsWith("window.qcMatched") == true }
        val json = shadowOf(web).lastEvaluatedJavascript.removePrefix("window.qcMatched&&qcMatched(").removeSuffix(")")
        val o = JSONObject(json)
        val s = VoxSettings.parse(json)
        // The 200 ms echo is found within 10 ms, and parse keeps presDb, comp and tune as the JSON
        // gives them.
        assertTrue(s.echoOn); assertEquals(200f, s.echoMs, 10f)
        assertEquals(o.getDouble("presDb").toFloat(), s.presDb, 0f); assertEquals(o.getDouble("comp").toFloat(), s.comp, 1e-6f)
        assertEquals(o.getString("tune"), s.tune)

        // A link with k=none is answered with qcMatched(null).
        qc.matchTake("http://${PhoneMedia.wifiIp()}:8091/m/a0_1?k=none")
        waitFor("the refusal", 30_000) { shadowOf(web).lastEvaluatedJavascript == "window.qcMatched&&qcMatched(null)" }
        // A stream that breaks its decoder midway is refused, and that decoder is let go as the first one was.
        Decoders.released = 0
        // Replacing the config makes each buffer throw, so decoding fails partway.
        ShadowMediaCodec.addDecoder("audio/x-pcm-test", ShadowMediaCodec.CodecConfig(8192, 8192) { _, _ -> throw IllegalStateException("corrupt") })
        qc.matchTake(link)
        waitFor("the broken decoder's release", 30_000) { Decoders.released == 1 }
    }
}
