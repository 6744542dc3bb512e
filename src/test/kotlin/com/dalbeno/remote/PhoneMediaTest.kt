/*
 * Runs PhoneMedia end to end through the QCApp bridge that RemoteActivity registers on its
 * WebView: the MediaStore list after a permission grant, folder and USB trees read through a
 * documents provider, lyrics saving, the song server on port 8091, and songs handed to a local TV
 * server. setUp empties MediaProvider's rows, maps the volume ids primary and 1234-ABCD to
 * temporary folders for DocsProvider, and registers both providers under the authorities the app
 * queries, so put() decides what each test can find. tearDown stops PhoneMedia's server, since
 * that object lives across tests.
 */
package com.dalbeno.remote

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.webkit.WebView
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import tv.TvStandIn

@RunWith(RobolectricTestRunner::class)
class PhoneMediaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new temporary folder per test, since JUnit builds a fresh instance for each; usb sits
     * inside it, but usbMedia only sees it once a volume points there.
     */
    private val root: File = Files.createTempDirectory("phone").toFile()
    private val usb = File(root, "usb")
    private lateinit var remote: RemoteActivity
    private lateinit var qc: AppBridge

    @Before fun setUp() {
        MediaProvider.rows.clear()
        DocsProvider.volumes["primary"] = root; DocsProvider.volumes["1234-ABCD"] = usb
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        Robolectric.setupContentProvider(DocsProvider::class.java, "com.android.externalstorage.documents")
        volume("primary", root, "Internal storage", primary = true)
        app.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putString("host", "127.0.0.1:9").commit()
        remote = Robolectric.buildActivity(RemoteActivity::class.java).setup().get()
        // The bridge is the very object registered as QCApp, so these calls take the page's path.
        qc = shadowOf(views(remote.window.decorView).filterIsInstance<WebView>().single()).getJavascriptInterface("QCApp") as AppBridge
    }

    @After fun tearDown() = PhoneMedia.stopServer()

    /**
     * Adds a mounted volume: a primary one is emulated and not removable, any other is removable;
     * the filesystem UUID is set only when given.
     */
    private fun volume(id: String, dir: File, name: String, primary: Boolean = false, uuid: String? = null) =
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder(id, dir, name, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(primary).setIsRemovable(!primary).setIsEmulated(primary).apply { uuid?.let { setFsUuid(it) } }.build())

    /** Writes a file under the primary volume; [kind] lists it in the MediaStore too. */
    private fun put(path: String, bytes: ByteArray = ByteArray(2000) { it.toByte() }, kind: String? = null, dir: File = root): File {
        val f = File(dir, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // With kind, the file also becomes a MediaStore row whose relative path is its folder plus
        // '/', e.g. "PKR_Media/" for "PKR_Media/B Song.mp3"; ids come from the companion counter.
        if (kind != null) MediaProvider.rows.add(MediaProvider.Row(nextId++, "external_primary", kind, path.substringBeforeLast('/') + "/", f))
        return f
    }

    /**
     * Each entry holds its own name as bytes, so served entries can be told apart by their text.
     */
    private fun zip(vararg names: String) = java.io.ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> names.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()) } } }.toByteArray()

    private fun items(json: String) = JSONObject(json).getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun List<JSONObject>.song(title: String) = single { it.getString("title") == title }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private val lastJs get() = shadowOf(views(remote.window.decorView).filterIsInstance<WebView>().single()).lastEvaluatedJavascript

    /**
     * Answers the folder picker with the tree primary:PKR_Media, which DocsProvider resolves under
     * root.
     */
    private fun grantFolder() {
        remote.askFolderAccess(); idle()
        val pick = shadowOf(remote).nextStartedActivityForResult
        shadowOf(remote).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APKR_Media")))
    }

    @Test fun phoneSongsFromTheMediaStore() {
        put("PKR_Media/B Song.mp3", kind = "audio")
        // The side files differ from their songs only in case here and, for Café below, in Unicode
        // form (composed é against e plus a combining accent); the lyrics checks show both still
        // match.
        put("PKR_Media/b song.cdg", kind = "file")
        // The leading byte-order mark is dropped, as the "la la" check shows.
        put("PKR_Media/B SONG.lrc", "\uFEFFla la".toByteArray(), kind = "file")
        put("PKR_Media/A Song.flac", flacBytes("TITLE=A", "LYRICS=embedded words"), kind = "audio")
        put("PKR_Media/Café.mp3", kind = "audio")
        put("PKR_Media/Cafe\u0301.txt", "cafe words".toByteArray(), kind = "file")
        put("PKR_Media/sub/clip.mp4", kind = "video")
        // Outside PKR_Media, so it must not be listed.
        put("Music/other.mp3", kind = "audio")

        // Without the permission, the list is only a flag.
        assertEquals("{\"needPermission\":true}", qc.phoneMedia())
        qc.askMediaAccess(); idle()
        val asked = shadowOf(remote).lastRequestedPermission.requestedPermissions
        shadowOf(app).grantPermissions(*asked)
        // The permission result is delivered by hand with every requested permission granted; the
        // page is then told to reload through qcPhoneMedia.
        remote.onRequestPermissionsResult(8, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED }); idle()
        assertEquals("window.qcPhoneMedia&&qcPhoneMedia()", lastJs)

        val list = items(qc.phoneMedia())
        // Titles come sorted; the video in sub/ is listed, while .cdg and lyrics files are not
        // songs.
        assertEquals(listOf("A Song", "B Song", "Café", "clip"), list.map { it.getString("title") })
        val b = list.song("B Song")
        assertTrue(b.getBoolean("cdg") && b.getBoolean("lyrics") && !b.getBoolean("video"))
        assertTrue(list.song("A Song").getBoolean("lyrics"))
        assertTrue(list.song("clip").getBoolean("video"))
        assertEquals("la la", qc.lyrics(b.getString("id")))
        assertEquals("embedded words", qc.lyrics(list.song("A Song").getString("id")))
        assertEquals("cafe words", qc.lyrics(list.song("Café").getString("id")))
        // A video with no side file has lyrics of "".
        assertEquals("", qc.lyrics(list.song("clip").getString("id")))
    }

    @Test fun aGrantedFolderIsWalked() {
        // x has both .lrc and .txt; the lrc text wins below.
        put("PKR_Media/x.mp3"); put("PKR_Media/x.lrc", "from lrc".toByteArray()); put("PKR_Media/x.txt", "from txt".toByteArray())
        // A .cdg with no audio beside it is not a song; y comes from sub/y.ogg, whose Y.cdg
        // matches despite the case.
        put("PKR_Media/y.cdg")
        put("PKR_Media/sub/y.ogg"); put("PKR_Media/sub/Y.cdg")
        put("PKR_Media/sub/z.ogg")
        // Hidden folders and dot files are skipped.
        put("PKR_Media/.hidden/h.mp3"); put("PKR_Media/.h.mp3")
        // A zip counts as one song named after the archive, with the cdg taken from inside it.
        put("PKR_Media/pack.zip", zip("song.mp3", "song.cdg"))
        grantFolder()
        assertEquals("window.qcPhoneMedia&&qcPhoneMedia()", lastJs)
        val json = JSONObject(qc.phoneMedia())
        assertTrue(json.getBoolean("folderReady"))
        val list = items(json.toString())
        assertEquals(listOf("pack", "x", "y", "z"), list.map { it.getString("title") })
        // Walked songs get ids of the form a8_ plus digits.
        assertTrue(list.all { it.getString("id").matches(Regex("a8_\\d+")) })
        assertTrue(list.song("pack").getBoolean("cdg") && list.song("y").getBoolean("cdg") && !list.song("z").getBoolean("cdg"))
        assertEquals("from lrc", qc.lyrics(list.song("x").getString("id")))
    }

    @Test fun theWalkStopsAtEightLevelsAndThreeThousandSongs() {
        // Eight d/ levels below PKR_Media are read, a ninth is not.
        put("PKR_Media/" + "d/".repeat(8) + "deep.mp3"); put("PKR_Media/" + "d/".repeat(9) + "deeper.mp3")
        grantFolder()
        assertEquals(listOf("deep"), items(qc.phoneMedia()).map { it.getString("title") })
        // Files added after the grant appear on the next call, so the walk runs again each time;
        // empty files still count, and 3005 are cut to 3000.
        for (i in 0 until 3005) put("PKR_Media/many/s$i.mp3", ByteArray(0))
        assertEquals(3000, items(qc.phoneMedia()).size)
    }

    @Test fun usbDriveSongs() {
        assertEquals("{\"attached\":false}", qc.usbMedia())
        // A removable volume named SD card with another UUID still leaves attached false.
        volume("sd", File(root, "sd"), "SD card", uuid = "9999-0000")
        assertEquals("{\"attached\":false}", qc.usbMedia())
        volume("usb", usb, "USB drive", uuid = "1234-ABCD")
        put("a.mp3", dir = usb); put("a.txt", "usb words".toByteArray(), dir = usb)
        // Once the USB volume is mounted, the answer turns to needAccess.
        assertEquals(true, JSONObject(qc.usbMedia()).getBoolean("needAccess"))
        val other = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APKR_Media")
        // A saved grant for a different tree doesn't count.
        PhoneMedia.saveUsbTree(app, other)
        assertEquals(true, JSONObject(qc.usbMedia()).getBoolean("needAccess"))
        qc.askUsbAccess(); idle()
        val ask = shadowOf(remote).nextStartedActivityForResult
        // Granting the root of volume 1234-ABCD makes the page reload through qcUsb; songs from it
        // get a9_ ids.
        shadowOf(remote).receiveResult(ask.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A")))
        assertEquals("window.qcUsb&&qcUsb()", lastJs)
        val song = items(qc.usbMedia()).single()
        assertTrue(song.getString("id").startsWith("a9_"))
        assertEquals("usb words", qc.lyrics(song.getString("id")))
    }

    @Test fun lyricsAreSavedBesideASongOrIntoItsFlac() {
        put("PKR_Media/old.mp3"); val old = put("PKR_Media/old.txt", "old words".toByteArray())
        put("PKR_Media/new.mp3")
        val flac = put("PKR_Media/f.flac", flacBytes("ARTIST=me", "UNSYNCEDLYRICS=old"))
        put("PKR_Media/pack.zip", zip("song.mp3", "song.cdg"))
        put("PKR_Media/clip.mp4", kind = "video"); put("PKR_Media/ms.mp3", kind = "audio")
        shadowOf(app).grantPermissions(*PhoneMedia.permissions())
        val store = items(qc.phoneMedia())
        // A song known only from the MediaStore can't be written to until a folder is granted.
        assertEquals("{\"needAccess\":true}", qc.saveLyrics(store.song("ms").getString("id"), "words"))
        // A video is refused by type even before any grant.
        assertEquals("{\"error\":\"type\"}", qc.saveLyrics(store.song("clip").getString("id"), "words"))
        grantFolder()
        val list = items(qc.phoneMedia())
        fun id(t: String) = list.song(t).getString("id")

        // CRLF becomes LF and trailing space is dropped: "new\r\nwords " is stored as
        // "new\nwords".
        assertEquals("{\"how\":\"txt\",\"ok\":true}", qc.saveLyrics(id("old"), "new\r\nwords "))
        assertEquals("new\nwords", old.readText())
        // With no side file, a .txt is created beside the song.
        assertEquals("{\"how\":\"txt\",\"ok\":true}", qc.saveLyrics(id("new"), "fresh"))
        assertEquals("fresh", File(root, "PKR_Media/new.txt").readText())
        assertEquals("fresh", qc.lyrics(id("new")))
        // For a FLAC, the old UNSYNCEDLYRICS comment is replaced inside the file.
        assertEquals("{\"how\":\"flac\",\"ok\":true}", qc.saveLyrics(id("f"), "sung"))
        assertEquals("sung", flac.inputStream().use { EmbeddedLyrics.flac(it) })
        assertEquals("sung", qc.lyrics(id("f")))

        // Whitespace alone counts as empty.
        assertEquals("{\"error\":\"empty\"}", qc.saveLyrics(id("f"), " \r\n"))
        // An id the walk didn't list is missing.
        assertEquals("{\"error\":\"missing\"}", qc.saveLyrics("a8_1", "x"))
        // A zip is refused, and no .txt appears beside it.
        assertEquals("{\"error\":\"type\"}", qc.saveLyrics(id("pack"), "x"))
        assertFalse(File(root, "PKR_Media/pack.txt").exists())
    }

    private class Reply(val code: Int, val headers: Map<String?, List<String>>, val body: ByteArray)
    /**
     * Error replies are read from errorStream, which can be null, so the body is then empty;
     * status and headers are returned as received.
     */
    private fun get(url: String, range: String? = null): Reply {
        val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        range?.let { c.setRequestProperty("Range", it) }
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return Reply(c.responseCode, c.headerFields, body)
    }
    /**
     * single() fails if a header repeats.
     */
    private fun Reply.header(k: String) = headers[k]?.single()

    @Test fun theSongServerStreamsRangesAndRefusesStrangers() {
        val song = put("PKR_Media/s.mp3", ByteArray(2000) { (it / 3).toByte() }); val cdg = put("PKR_Media/s.cdg")
        put("PKR_Media/s.txt", "words".toByteArray()); put("PKR_Media/f.flac", flacBytes("LYRICS=inside"))
        put("PKR_Media/pack.zip", zip("inner.ogg", "inner.cdg"))
        grantFolder()
        val list = items(qc.phoneMedia())
        val link = qc.url(list.song("s").getString("id"))
        // A link is the phone's Wi-Fi address, port 8091, /m/, the id, and the key as the query k.
        val base = "http://${PhoneMedia.wifiIp()}:8091/m/${list.song("s").getString("id")}"
        assertEquals("$base?k=${PhoneMedia.key}", link)
        // Making a link starts ShareService.
        assertEquals(ShareService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        val whole = get(link)
        assertEquals(200, whole.code); assertEquals("bytes", whole.header("Accept-Ranges")); assertArrayEquals(song.readBytes(), whole.body)
        // Ranges on 2000 bytes: -200 is the last 200 (1800-1999), 100- runs to the end, an end
        // past the file is cut to 1999, and 5-9 is exact; each is a 206 with a matching
        // Content-Range.
        for ((range, from, to) in listOf(Triple("bytes=-200", 1800, 1999), Triple("bytes=100-", 100, 1999), Triple("bytes=100-99999", 100, 1999), Triple("bytes=5-9", 5, 9))) {
            val r = get(link, range)
            assertEquals(206, r.code); assertEquals("bytes $from-$to/2000", r.header("Content-Range"))
            assertArrayEquals(song.readBytes().copyOfRange(from, to + 1), r.body)
        }
        get(link, "bytes=2000-").let { assertEquals(416, it.code); assertEquals("bytes */2000", it.header("Content-Range")) }
        // Side files are asked for by putting their extension before the query.
        assertArrayEquals(cdg.readBytes(), get(link.replace("?", ".cdg?")).body)
        assertEquals("words", String(get(link.replace("?", ".txt?")).body))
        // A FLAC's .txt is served from its embedded comment.
        assertEquals("inside", String(get(qc.url(list.song("f").getString("id")).replace("?", ".txt?")).body))
        val pack = qc.url(list.song("pack").getString("id"))
        // For a zip, the main link serves the inner audio and .cdg the inner cdg; ext reports the
        // inner song's extension.
        assertEquals("inner.ogg", String(get(pack).body)); assertEquals("inner.cdg", String(get(pack.replace("?", ".cdg?")).body))
        assertEquals("ogg", PhoneMedia.ext(list.song("pack").getString("id")))

        // A wrong key is refused.
        assertEquals(403, get("$base?k=wrong").code)
        // The right key with an extension that isn't a side file is also 403.
        assertEquals(403, get("$base.mp3?k=${PhoneMedia.key}").code)
        // An id nobody listed is 404, even with the right key.
        assertEquals(404, get("http://${PhoneMedia.wifiIp()}:8091/m/a8_1?k=${PhoneMedia.key}").code)
    }

    @Test fun playOnTvHandsTheSongToTheTv() {
        val tv = TvStandIn(0, 60_000)
        try {
            app.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putString("host", "127.0.0.1:${tv.port()}").commit()
            put("PKR_Media/s.mp3", ByteArray(5000)); put("PKR_Media/s.cdg")
            grantFolder()
            val id = items(qc.phoneMedia()).song("s").getString("id")
            // The TV's reply comes back as it is; its bytes figure equals the 5000-byte file.
            assertEquals("{\"ok\":true,\"bytes\":5000}", qc.playOnTv(id, "S"))
            // The TV's state now holds the song as ph_ plus its id, as playOnTv sends it.
            assertTrue(String(get("http://127.0.0.1:${tv.port()}/api/state").body).contains("\"ph_$id\""))
        } finally { tv.stop() }
    }

    @Test fun shareServiceStopsTheShareOnceTheTvPlaysNoPhoneSong() {
        val tv = TvStandIn(0, 25_000)
        try {
            app.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putString("host", "127.0.0.1:${tv.port()}").commit()
            put("PKR_Media/s.mp3")
            grantFolder()
            val id = items(qc.phoneMedia()).song("s").getString("id")
            qc.playOnTv(id, "S")
            val link = qc.url(id)
            // Counts threads sleeping inside a method named watch, that is, waiting between polls
            // of the TV.
            fun watches() = Thread.getAllStackTraces().keys.count { t -> t.state == Thread.State.TIMED_WAITING && t.stackTrace.any { it.methodName == "watch" } }
            // A share stopped while its watch sleeps and started again by the next link: that watch leaves the new share's server alone.
            val stale = Robolectric.buildService(ShareService::class.java).create().startCommand(0, 1)
            // Waits until the first service's watch is asleep before destroying that service.
            waitFor("the watch to sleep") { watches() == 1 }
            stale.destroy(); qc.url(id)
            // Two start commands to one service must not start a second watch, as the count after
            // the sleep shows.
            val service = Robolectric.buildService(ShareService::class.java).create().startCommand(0, 1).startCommand(0, 2).get()
            assertEquals("PAX Karaoke Remote", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
            // wifiLock is read by reflection; the share holds it while running.
            assertTrue((field(service, "wifiLock") as android.net.wifi.WifiManager.WifiLock).isHeld)
            Thread.sleep(45_000)   // polls at 20 s (playing) and 40 s (idle once)
            // One watch is left: the stale one has ended without touching the new server, which
            // still serves below.
            assertEquals(1, watches())
            assertEquals(200, get(link).code)
            // The service then stops itself, after which the link can't be reached at all rather
            // than answering with an error.
            waitFor("the share to stop", 30_000) { shadowOf(service).isStoppedBySelf }
            assertTrue(runCatching { get(link) }.isFailure)
        } finally { tv.stop() }
    }

    /**
     * Shared by all tests and never reset, so MediaStore ids keep rising even though setUp clears
     * the rows.
     */
    companion object { var nextId = 1L }
}
