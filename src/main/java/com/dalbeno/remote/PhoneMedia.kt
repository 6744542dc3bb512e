/*
 * Finds the phone's karaoke songs and serves them to a web page through a small HTTP server on the
 * local network address. Songs come from three sources: a MediaStore query of the PKR_Media
 * folder, a granted document tree for that folder, or a granted tree on a removable USB volume.
 * Each scan builds Item records, pairs audio with same-titled .cdg and .txt/.lrc files, and
 * replaces the items or usbItems map that findItem reads. url() starts the NanoHTTPD Server on
 * first use and returns a link carrying the random key, which Server checks before streaming the
 * song, its .cdg or its lyrics. Lyrics are saved either as a sidecar .txt through the granted tree
 * or embedded into a FLAC by a verified temp-file rewrite, and the embedded/embeddedChecked caches
 * keep FLAC lyrics from being read again.
 */
package com.dalbeno.remote

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.MediaStore

import fi.iki.elonen.NanoHTTPD

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * State lives in volatile maps and concurrent caches, because the caller's threads and the
 * server's request threads read and replace them.
 */
object PhoneMedia {
    /**
     * While this is false, the Android 13+ branch that asks for audio only is never taken, and
     * json always reports videosHidden as false.
     */
    private const val PLAY = false

    /**
     * The server binds this port, and every link built by url() points at it.
     */
    const val PORT = 8091
    const val FOLDER = "PKR_Media"
    /**
     * Twelve random bytes written as 24 lowercase hex characters, made once per process; Server
     * answers 403 unless ?k= matches exactly, so links from an earlier run stop working.
     */
    val key: String = ByteArray(12).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    /**
     * One playable song. The id is the key in items/usbItems and the path segment in /m/<id>; size
     * feeds the embedded-lyrics cache stamp and is the fallback Content-Length when a provider
     * reports no size.
     */
    data class Item(
        val id: String,
        val uri: Uri,
        val title: String,
        val ext: String,
        val size: Long,
        val video: Boolean,
        val cdg: Uri? = null,
        val txt: Uri? = null,
        val zip: Boolean = false,        // true for .zip packs (audio + cdg inside)
        val parent: String? = null       // folder document id (tree scans only - used to save .txt lyrics)
    )

    /**
     * Always replaced with a whole new map, never changed in place, so a server thread sees either
     * the old map or the new one, never a half-built one.
     */
    @Volatile private var items: Map<String, Item> = emptyMap()
    /**
     * Filled only by usbJson; findItem falls back to it when an id is not in items.
     */
    @Volatile private var usbItems: Map<String, Item> = emptyMap()

    /**
     * In tree scans the extension alone decides video or audio; in the MediaStore scan the
     * collection that was queried decides, and the extension only filters.
     */
    val VIDEO_EXT = setOf("mp4", "m4v", "mkv", "webm", "3gp", "mov", "ts", "avi", "mpg", "mpeg", "vob", "dat")
    val AUDIO_EXT = setOf("mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "wma", "amr", "mid", "midi", "kar")
    private val LYRIC_EXT = setOf("txt", "lrc")      // .lrc is paired like .txt

    // Lyrics embedded inside a FLAC - read once per file and remembered.
    // Checks are keyed by id + size so a re-saved file is re-read.
    private val embedded = ConcurrentHashMap<String, String>()
    /**
     * Used as a set of "id:size" stamps, e.g. "a0_42:5120000"; the value is always true. The
     * lyrics in embedded are keyed by id alone.
     */
    private val embeddedChecked = ConcurrentHashMap<String, Boolean>()

    // names like "SD card" / "microSD" mark a card slot rather than a USB drive
    private val SD_RE = Regex("\\bsd\\b|sd card|microsd", RegexOption.IGNORE_CASE)

    /**
     * When an id is in both maps, the PKR_Media entry wins.
     */
    private fun findItem(id: String): Item? = items[id] ?: usbItems[id]

    // Scan only FLAC songs with no sidecar .txt, to see which carry embedded lyrics.
    private fun findEmbedded(c: Context, list: List<Item>) {
        for (it in list) {
            if (it.video || it.txt != null || it.ext != "flac") continue
            // A new size gives a new stamp, so a re-saved file is read again while the stamp for
            // its old size stays behind.
            val stamp = "${it.id}:${it.size}"
            if (embeddedChecked.containsKey(stamp)) continue
            // Any failure to open or parse counts the same as a file with no lyrics.
            val txt = try { c.contentResolver.openInputStream(it.uri)?.use { s -> EmbeddedLyrics.flac(s) } } catch (e: Exception) { null }
            // Removing matters: if a FLAC no longer carries lyrics, the text cached for it earlier
            // stops being offered.
            if (txt != null) embedded[it.id] = txt else embedded.remove(it.id)
            // Marked even when nothing was found, so the file is not read again until its size
            // changes.
            embeddedChecked[stamp] = true
        }
    }

    /**
     * True for a sidecar .txt/.lrc or for lyrics cached by a scan or a save; it does not open the
     * file.
     */
    private fun hasLyricsItem(it: Item): Boolean = it.txt != null || embedded.containsKey(it.id)

    /**
     * "cdg" is also true for zip packs, whose .cdg sits inside the archive and is only unpacked
     * when served.
     */
    private fun songJson(it: Item): JSONObject = JSONObject()
        .put("id", it.id).put("title", it.title).put("ext", it.ext)
        .put("size", it.size).put("video", it.video)
        .put("cdg", it.cdg != null || it.zip)
        .put("lyrics", hasLyricsItem(it))

    // ---- permission ----
    fun permissions(): Array<String> = when {
        // Reached only while PLAY is true.
        Build.VERSION.SDK_INT >= 33 && PLAY -> arrayOf("android.permission.READ_MEDIA_AUDIO")
        // Android 13+ splits media reading into audio and video permissions, and both are needed
        // to list the two collections.
        Build.VERSION.SDK_INT >= 33 -> arrayOf("android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO")
        // Up to Android 9, the write permission is requested together with read.
        Build.VERSION.SDK_INT <= 28 -> arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        else -> arrayOf("android.permission.READ_EXTERNAL_STORAGE")
    }

    /**
     * The write permission is left out, so only the read permissions decide whether scanning may
     * proceed.
     */
    fun hasPermission(c: Context): Boolean =
        permissions().filterNot { it == "android.permission.WRITE_EXTERNAL_STORAGE" }
            .all { c.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    // ---- folder ----
    fun ensureFolder(): Boolean = try {
        // True if the folder already exists or mkdirs creates it; a security or I/O exception
        // gives false instead of failing json.
        val dir = File(Environment.getExternalStorageDirectory(), FOLDER)
        dir.isDirectory || dir.mkdirs()
    } catch (e: Exception) { false }

    // normalize a name to NFC and trim it so titles compare alike
    private fun clean(s: String) = Normalizer.normalize(s, Normalizer.Form.NFC).trim()

    // ---- PKR_Media scan ----
    fun scan(c: Context): List<Item> {
        // Keyed by id, so a row met twice is stored once; the final order comes from the sort by
        // title, not from insertion.
        val map = LinkedHashMap<String, Item>()
        // From Android 10 every external volume is queried by name; its index vi goes into the id,
        // so equal row ids on two volumes do not collide.
        val vols = if (Build.VERSION.SDK_INT >= 29) MediaStore.getExternalVolumeNames(c).toList()
        else listOf(MediaStore.VOLUME_EXTERNAL)

        for ((vi, vol) in vols.withIndex()) {
            // Video and audio are separate MediaStore collections, so each volume is queried
            // twice.
            for (isVideo in listOf(true, false)) {
                val base = if (isVideo) MediaStore.Video.Media.getContentUri(vol) else MediaStore.Audio.Media.getContentUri(vol)
                // RELATIVE_PATH holds something like "Music/PKR_Media/", which matches
                // "%PKR_Media/%"; before Android 10 the full DATA path, e.g.
                // "/storage/emulated/0/PKR_Media/a.mp3", needs the leading slash pattern.
                // Subfolders match either way.
                val colPath = if (Build.VERSION.SDK_INT >= 29) MediaStore.MediaColumns.RELATIVE_PATH else MediaStore.MediaColumns.DATA
                val pattern = if (Build.VERSION.SDK_INT >= 29) "%$FOLDER/%" else "%/$FOLDER/%"
                try {
                    // Rows come back ordered by display name.
                    c.contentResolver.query(
                        base, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE),
                        "$colPath LIKE ?", arrayOf(pattern), MediaStore.MediaColumns.DISPLAY_NAME
                    )?.use { cur ->
                        while (cur.moveToNext()) {
                            val rid = cur.getLong(0)
                            val name = cur.getString(1) ?: continue
                            // A name with no dot gives an empty extension, which the next check
                            // rejects.
                            val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
                            if (ext !in VIDEO_EXT && ext !in AUDIO_EXT) continue
                            // For example, audio row 17 on the first volume gets the id "a0_17".
                            val id = (if (isVideo) "v" else "a") + "${vi}_$rid"
                            // The title drops the extension and is NFC-normalized and trimmed, so
                            // it can later be compared with sidecar names.
                            map[id] = Item(id, ContentUris.withAppendedId(base, rid), clean(name.substringBeforeLast('.')), ext, cur.getLong(2), isVideo)
                        }
                    }
                } catch (e: Exception) { }
            }
        }
        // pair audio with matching .cdg and .txt by title
        val docs = HashMap<String, Uri>()
        try {
            // Sidecars are looked up in the single "external" Files collection, with the same path
            // filter, rather than per volume.
            val files = MediaStore.Files.getContentUri("external")
            val colPath = if (Build.VERSION.SDK_INT >= 29) MediaStore.MediaColumns.RELATIVE_PATH else MediaStore.MediaColumns.DATA
            val pattern = if (Build.VERSION.SDK_INT >= 29) "%$FOLDER/%" else "%/$FOLDER/%"
            c.contentResolver.query(files, arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME),
                "$colPath LIKE ?", arrayOf(pattern), null)?.use { cur ->
                while (cur.moveToNext()) {
                    val name = cur.getString(1) ?: continue
                    val e = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
                    // ".lrc" is stored under the ".txt" key, e.g. "My Song.LRC" becomes "my
                    // song.txt"; when a title has both, whichever row comes later overwrites the
                    // other.
                    if (e == "cdg" || e in LYRIC_EXT)
                        docs[clean(name.substringBeforeLast('.')).lowercase(Locale.ROOT) + "." + (if (e == "cdg") "cdg" else "txt")] =
                            ContentUris.withAppendedId(files, cur.getLong(0))
                }
            }
        } catch (e: Exception) { }
        // Only audio is paired, by exact lowercased title; videos keep null cdg and txt.
        val list = map.values.map { if (it.video) it else it.copy(
            cdg = docs[it.title.lowercase(Locale.ROOT) + ".cdg"],
            txt = docs[it.title.lowercase(Locale.ROOT) + ".txt"]
        ) }.sortedBy { it.title.lowercase(Locale.ROOT) }
        // This runs after pairing, so only FLACs with no sidecar are opened.
        findEmbedded(c, list)
        // Published after the embedded cache is filled, so a server request for a listed id can
        // already find its lyrics.
        items = list.associateBy { it.id }
        return list
    }

    /**
     * Returns the JSON the page reads: needPermission, or folderReady plus items, and flags
     * telling the page whether folder access can be granted.
     */
    fun json(c: Context): String {
        val root = JSONObject()
        // a granted PKR_Media folder is scanned through its document tree
        pkrTree(c)?.let { tree ->
            val list = treeScan(c, tree, "8")
            findEmbedded(c, list)
            items = list.associateBy { it.id }
            val arr = JSONArray(); list.forEach { arr.put(songJson(it)) }
            return root.put("folderReady", true).put("folderAccess", true).put("items", arr).toString()
        }
        // Without a granted tree, the MediaStore path needs the media permissions.
        if (!hasPermission(c)) return root.put("needPermission", true).toString()
        val ready = ensureFolder()
        val arr = JSONArray(); scan(c).forEach { arr.put(songJson(it)) }
        // canGrantFolder follows the same API level from which folderAccessIntent sets the
        // picker's starting folder.
        return root.put("folderReady", ready).put("items", arr)
            .put("canGrantFolder", Build.VERSION.SDK_INT >= 26)
            .put("videosHidden", PLAY && Build.VERSION.SDK_INT >= 33).toString()
    }

    // Open the system folder picker on the PKR_Media folder ("Use this folder" on it).
    fun folderAccessIntent(): Intent {
        // The persistable flag lets savePkrTree keep the grant after a restart.
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        if (Build.VERSION.SDK_INT >= 26)
            // Points the picker at PKR_Media on the primary storage volume of the external storage
            // documents provider.
            i.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:$FOLDER"))
        return i
    }

    /**
     * If the read-write grant is refused, a read-only grant is tried. The URI is stored either
     * way, but pkrTree ignores it unless a persisted read grant exists.
     */
    fun savePkrTree(c: Context, tree: Uri) {
        // write access lets "Save lyrics" create a .txt next to a sidecar-less song
        try { c.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        catch (e: Exception) {
            try { c.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (e2: Exception) { }
        }
        c.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("pkrTree", tree.toString()).apply()
    }
    private fun pkrTree(c: Context): Uri? {
        val s = c.getSharedPreferences("data", Context.MODE_PRIVATE).getString("pkrTree", null) ?: return null
        val u = Uri.parse(s) ?: return null
        // The saved tree is used only while a persisted read grant for that exact URI is listed.
        return u.takeIf { x -> c.contentResolver.persistedUriPermissions.any { it.uri == x && it.isReadPermission } }
    }

    // ---- streaming ----
    fun url(c: Context, id: String): String {
        // Returns an empty string for an unknown id, a pack that fails to unzip, or no local
        // network address.
        val it = findItem(id) ?: return ""
        // unpack .zip packs before serving their audio/cdg
        if (it.zip && unzip(c, it) == null) return ""
        val ip = wifiIp() ?: return ""
        // Starts the server on the first call; ShareService.start is called on every call.
        start(c)
        return "http://$ip:$PORT/m/$id?k=$key"
    }

    // ---- lyrics: read the .txt (or a FLAC's embedded lyrics) and hand it to the page ----
    fun lyricsText(c: Context, id: String): String {
        val it = findItem(id) ?: return ""
        it.txt?.let { u ->
            try { c.contentResolver.openInputStream(u)?.use {
                // Decoded as UTF-8, with a leading byte-order mark removed so it does not show up
                // as the first character.
                return it.readBytes().toString(Charsets.UTF_8).removePrefix("\uFEFF")
            } } catch (e: Exception) { }
        }
        embedded[it.id]?.let { return it }    // saved fix, or read from the file at scan time
        if (it.ext == "flac") try {
            c.contentResolver.openInputStream(it.uri)?.use { s ->
                EmbeddedLyrics.flac(s)?.let { txt -> return txt }
            }
        } catch (e: Exception) { }
        return ""
    }

    // ---- save lyrics: sidecar .txt, or write the tags straight into a FLAC ----
    private fun canWrite(c: Context): Boolean {
        // Needs the saved tree and a persisted write grant on it; the read-only fallback in
        // savePkrTree fails this check.
        val tree = pkrTree(c) ?: return false
        return c.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission }
    }

    /**
     * Returns JSON with ok and how ("flac" or "txt"), needAccess, or an error word, so the page
     * can tell why a save failed.
     */
    fun saveLyrics(c: Context, id: String, raw: String): String {
        val out = JSONObject()
        // Line endings become "\n" before trimming, e.g. "a\r\nb\r" becomes "a\nb"; text that is
        // only whitespace is rejected as empty.
        val txt = raw.replace("\r\n", "\n").replace('\r', '\n').trim()
        if (txt.isEmpty()) return out.put("error", "empty").toString()
        val it = findItem(id) ?: return out.put("error", "missing").toString()
        // Videos and zip packs are refused, because neither has a file the lyrics could be written
        // into or next to.
        if (it.video || it.zip) return out.put("error", "type").toString()

        val tree = pkrTree(c)
        // the song must live in the folder you granted to be written through it
        if (tree == null || !canWrite(c) || it.uri.authority != tree.authority)
            return out.put("needAccess", true).toString()

        val cr = c.contentResolver
        try {
            var nu = it
            val how: String
            if (it.ext == "flac") {
                // Throws on any failure, which lands in the catch below and is returned as an
                // error.
                saveFlac(c, it, txt)           // embed them, verified before the file is replaced
                embedded[it.id] = txt          // show them now, without waiting for a rescan
                // re-stamp the scan cache with the new size so the song isn't read again
                val size = try { cr.openFileDescriptor(it.uri, "r")?.use { fd -> fd.statSize } ?: it.size }
                           catch (e: Exception) { it.size }
                // Stamping with the new size stops the next scan from reading the file again.
                embeddedChecked["${it.id}:$size"] = true
                nu = it.copy(size = size)
                // An existing sidecar is overwritten too, so it agrees with the embedded text;
                // "wt" truncates the old content first.
                if (it.txt != null) cr.openOutputStream(it.txt, "wt")?.use { os -> os.write(txt.toByteArray()) }
                how = "flac"
            } else {
                var txtUri = it.txt
                if (txtUri == null) {
                    // parent is set only for audio found by a tree scan; without it there is no
                    // folder to create the .txt in.
                    val parent = it.parent ?: return out.put("error", "folder").toString()
                    val docTree = DocumentsContract.buildDocumentUriUsingTree(tree, parent)
                    txtUri = DocumentsContract.createDocument(
                        cr, docTree, "text/plain", "${it.title}.txt") ?: return out.put("error", "create").toString()
                }
                cr.openOutputStream(txtUri, "wt")?.use { os -> os.write(txt.toByteArray()) }
                    ?: return out.put("error", "write").toString()
                nu = it.copy(txt = txtUri)
                how = "txt"
            }
            out.put("how", how)
            // Only the PKR_Media map is updated; an entry in usbItems keeps its old fields until
            // usbJson runs again.
            if (items.containsKey(it.id)) items = items + (it.id to nu)
            return out.put("ok", true).toString()
        } catch (e: Exception) {
            // The exception's message, or "failed", is sent to the page.
            return out.put("error", e.message ?: "failed").toString()
        }
    }

    // Rewrite a FLAC with the new lyrics through a temp file: the result must read the
    // lyrics back identically before the original is overwritten, and a failed write
    // puts the original copy back.
    @Synchronized
    private fun saveFlac(c: Context, it: Item, text: String) {
        // Synchronized because every call reuses the same two file names in the cache directory.
        val cr = c.contentResolver
        val dir = File(c.cacheDir, "lyrics").apply { mkdirs() }
        val src = File(dir, "original.flac")
        val dst = File(dir, "new.flac")
        // The copy is both the input for the rewrite and the backup used to restore the song.
        cr.openInputStream(it.uri)?.use { ins -> FileOutputStream(src).use { ins.copyTo(it, 64 * 1024) } }
            ?: throw IOException("can't read the song")
        // writeFlac reports false when the input is not a FLAC, which is turned into an error
        // below.
        val wrote = FileInputStream(src).use { ins -> FileOutputStream(dst).use {
            EmbeddedLyrics.writeFlac(ins, it, text)
        } }
        if (!wrote) throw IOException("not a FLAC file")
        // The new file must yield exactly the saved text and be at least half the original size,
        // e.g. a 10 MB song must give 5 MB or more, before the original is touched.
        val back = FileInputStream(dst).use { EmbeddedLyrics.flac(it) }
        if (back != text || dst.length() < src.length() / 2)
            throw IOException("check failed")
        try {
            // last resort: restore the song if the write itself blows up part-way
            try {
                // "wt" truncates the song, which is why a failure after this point needs the
                // restore below.
                val os = cr.openOutputStream(it.uri, "wt") ?: throw IOException("can't write the song")
                os.use { out -> FileInputStream(dst).use { it.copyTo(out, 64 * 1024) } }
                // confirm the file now holds exactly what was written
                val n = cr.openFileDescriptor(it.uri, "r")?.use { fd -> fd.statSize } ?: -1L
                // A size of -1 means the provider could not report one, and the check is skipped.
                if (n >= 0 && n != dst.length()) throw IOException("size mismatch")
            } catch (e: Exception) {
                // The restore's own errors are ignored so that the first error is the one
                // rethrown.
                try { cr.openOutputStream(it.uri, "wt")?.use { out -> src.inputStream().use { ins -> ins.copyTo(out, 64 * 1024) } } }
                catch (e2: Exception) { }
                throw e
            }
        } catch (e: Throwable) {
            // On failure only the new file is deleted; original.flac stays in the cache until the
            // next save overwrites it.
            dst.delete()
            throw e
        }
        dst.delete(); src.delete()
    }

    /**
     * A zip pack reports the real extension of its unpacked audio, e.g. "ogg", and falls back to
     * its placeholder "mp3" until it is unpacked.
     */
    fun ext(id: String): String = findItem(id)?.let { unzipped[it.id]?.first?.extension?.lowercase(Locale.ROOT) ?: it.ext } ?: ""
    fun hasCdg(id: String): Boolean = findItem(id)?.let { it.cdg != null || it.zip } ?: false
    fun hasLyrics(id: String): Boolean = findItem(id)?.let { hasLyricsItem(it) } ?: false

    // ---- USB stick: karaoke files stored outside your music apps ----
    fun usbVolume(c: Context): StorageVolume? = try {
        val sm = c.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        sm.storageVolumes.firstOrNull { v ->
            v.isRemovable && v.state == Environment.MEDIA_MOUNTED && (v.getDescription(c) ?: "").let { d ->
                d.contains("usb", true) || !SD_RE.containsMatchIn(d)
            }
        }
    } catch (e: Exception) { null }

    fun usbAttached(c: Context): Boolean = usbVolume(c) != null

    // Open the system picker on the stick - you choose which files/folder get read.
    fun usbAccessIntent(c: Context): Intent? = usbVolume(c)?.let { v ->
        try {
            // From Android 10 the volume opens the tree picker; older versions ask for access to
            // the whole volume. Any failure returns null.
            if (Build.VERSION.SDK_INT >= 29) v.createOpenDocumentTreeIntent()
            else v.createAccessIntent(null)
        } catch (e: Exception) { null }
    }

    private fun prefs(c: Context) = c.getSharedPreferences("data", Context.MODE_PRIVATE)

    /**
     * Only read access is asked for; USB songs are never written.
     */
    fun saveUsbTree(c: Context, tree: Uri) {
        try { c.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (e: Exception) { }
        prefs(c).edit().putString("usbTree", tree.toString()).apply()
    }

    /**
     * Returns the saved tree only while a USB volume is attached and the tree lies on that volume.
     */
    private fun usbTree(c: Context): Uri? {
        val vol = usbVolume(c) ?: return null
        val s = prefs(c).getString("usbTree", null) ?: return null
        val tree = Uri.parse(s) ?: return null
        val granted = c.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission }
        // From Android 10 a persisted read grant is required; below that the saved tree is used
        // even without one.
        if (!granted && Build.VERSION.SDK_INT >= 29) return null
        // make sure the saved folder is on this stick
        val uuid = vol.uuid
        val docId = try { DocumentsContract.getTreeDocumentId(tree) } catch (e: Exception) { return null }
        // The tree's document id must be the volume uuid itself or start with "uuid:", compared
        // ignoring case; a volume without a uuid skips this check.
        if (uuid != null && !docId.startsWith("$uuid:", true) && !docId.equals(uuid, true)) return null
        return tree
    }

    /**
     * tag goes into every id so items from different trees get distinct ids; the walk's output is
     * re-sorted by title.
     */
    private fun treeScan(c: Context, tree: Uri, tag: String): List<Item> {
        val out = ArrayList<Item>()
        val cr = c.contentResolver
        val rootDoc = DocumentsContract.getTreeDocumentId(tree)
        walk(out, tree, cr, tag, rootDoc, 0)
        return out.sortedBy { it.title.lowercase(Locale.ROOT) }
    }

    /**
     * The result is kept to 32 bits, so it prints as plain decimal digits and fits the server's
     * \d+ pattern; the same document id always gives the same suffix across scans.
     */
    private fun hashOf(s: String): Long {                // stable per-file suffix (32-bit FNV-1a)
        var h = 0x811c9dc5L
        for (b in s.toByteArray()) { h = ((h xor (b.toLong() and 0xff)) * 0x01000193L) and 0xffffffffL }
        return h
    }

    /**
     * Stops below 8 levels of subfolders or once 3000 items are collected; both limits apply
     * across the whole walk, not per folder.
     */
    private fun walk(out: ArrayList<Item>, tree: Uri, cr: ContentResolver, tag: String, docId: String, depth: Int) {
        if (depth > 8 || out.size >= 3000) return
        // one file listed in a document tree folder
        data class DocEntry(val id: String, val name: String, val size: Long)

        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val files = ArrayList<DocEntry>(); val dirs = ArrayList<String>()
        try {
            cr.query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE), null, null, null)?.use { cur ->
                while (cur.moveToNext()) {
                    // Rows with no id or name are skipped.
                    val cid = cur.getString(0) ?: continue
                    val name = cur.getString(1) ?: continue
                    // Names starting with "." are skipped, folders included, so hidden folders are
                    // not walked.
                    if (name.startsWith(".")) continue
                    if (cur.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) dirs.add(cid)
                    else files.add(DocEntry(cid, name, cur.getLong(3)))
                }
            }
        } catch (e: Exception) { }
        // pair .cdg and .txt with the audio in the same folder
        val docs = HashMap<String, String>()    // title.ext (lowercased) -> docId
        for (f in files) {
            val ex = f.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            val base = clean(f.name.substringBeforeLast('.')).lowercase(Locale.ROOT)
            val key = when {
                ex == "cdg" -> "$base.cdg"
                // For a title with both .txt and .lrc, the first one listed wins, because later
                // ones skip an existing key.
                ex in LYRIC_EXT -> if ("$base.txt" in docs) continue else "$base.txt"
                else -> continue
            }
            docs[key] = f.id
        }
        for (f in files) {
            if (out.size >= 3000) break
            val ex = f.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            val disp = clean(f.name.substringBeforeLast('.'))
            val base = disp.lowercase(Locale.ROOT)
            when {
                // The ext "mp3" is a placeholder until unzip finds the real audio; no parent is
                // set, and saveLyrics refuses packs anyway.
                ex == "zip" -> {             // .zip packs: audio + .cdg inside, unzipped when first served
                    val id = "a${tag}_${hashOf(f.id)}"
                    out.add(Item(id, docUri(tree, f.id), disp, "mp3", f.size, false,
                        txt = docs["$base.txt"]?.let { docUri(tree, it) }, zip = true))
                }
                ex in VIDEO_EXT -> {
                    val id = "v${tag}_${hashOf(f.id)}"
                    out.add(Item(id, docUri(tree, f.id), disp, ex, f.size, true))
                }
                // Sidecars are paired only within this folder; parent is kept so saveLyrics can
                // create a .txt next to the song.
                ex in AUDIO_EXT -> {
                    val id = "a${tag}_${hashOf(f.id)}"
                    out.add(Item(id, docUri(tree, f.id), disp, ex, f.size, false,
                        cdg = docs["$base.cdg"]?.let { docUri(tree, it) },
                        txt = docs["$base.txt"]?.let { docUri(tree, it) },
                        parent = docId))
                }
            }
        }
        // Subfolders are walked after this folder's files, depth first.
        for (d in dirs) walk(out, tree, cr, tag, d, depth + 1)
    }

    private fun docUri(tree: Uri, docId: String): Uri = DocumentsContract.buildDocumentUriUsingTree(tree, docId)

    // unzip a .zip pack to cache (audio + .cdg)
    private val unzipped = ConcurrentHashMap<String, Pair<File, File>>()   // itemId -> (audio, cdg)

    /**
     * Synchronized because url() and server threads may unpack the same pack at once, and both
     * write the same file names.
     */
    @Synchronized
    private fun unzip(c: Context, it: Item): Pair<File, File>? {
        // A cached pair is reused only while both files still exist; the cleanup below may have
        // deleted them.
        unzipped[it.id]?.let { p -> if (p.first.isFile && p.second.isFile) return p }
        val dir = File(c.cacheDir, "mp3g").apply { mkdirs() }
        // Files in the cache older than 24 hours are deleted on every unpack that misses the
        // cache.
        dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 86_400_000L) it.delete() }
        var audio: File? = null; var cdg: File? = null
        try {
            c.contentResolver.openInputStream(it.uri)?.use { ins ->
                ZipInputStream(BufferedInputStream(ins)).use { z ->
                    var e = z.nextEntry
                    while (e != null) {
                        if (!e.isDirectory) {
                            val ext = e.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
                            val out = when {
                                // Only the first .cdg entry and the first audio entry are taken;
                                // the files are named after the item id, so a later unpack
                                // overwrites them.
                                ext == "cdg" && cdg == null -> File(dir, "${it.id}.cdg").also { cdg = it }
                                ext in AUDIO_EXT && audio == null -> File(dir, "${it.id}.$ext").also { audio = it }
                                else -> null
                            }
                            // Copies the current entry's bytes; the stream is still positioned on
                            // that entry.
                            out?.let { f -> f.outputStream().use { o -> z.copyTo(o) } }
                        }
                        e = z.nextEntry
                    }
                }
            }
        } catch (e: Exception) { return null }
        // Both an audio file and a .cdg are required, or the pack counts as unplayable.
        val a = audio ?: return null; val cg = cdg ?: return null
        val pair = Pair(a, cg); unzipped[it.id] = pair; return pair
    }
    // ---- usb ----
    fun usbJson(c: Context): String {
        // Reports attached, the volume name, needAccess when no usable tree is saved, or the
        // scanned items.
        val root = JSONObject()
        val vol = usbVolume(c)
        if (vol == null) return root.put("attached", false).toString()
        root.put("attached", true).put("name", vol.getDescription(c) ?: "USB drive")
        val tree = usbTree(c) ?: return root.put("needAccess", true).toString()
        // USB ids carry the tag "9".
        val list = treeScan(c, tree, "9")
        findEmbedded(c, list)
        usbItems = list.associateBy { it.id }
        val arr = JSONArray(); list.forEach { arr.put(songJson(it)) }
        return root.put("items", arr).toString()
    }

    // ---- server ----
    private var server: Server? = null
    /**
     * The server is kept once it starts. start(5000, true) gives a 5-second socket read timeout and
     * a daemon thread; a start failure is swallowed and the server dropped, so the next call retries.
     */
    @Synchronized private fun start(c: Context) {
        if (server == null) server = Server(c.applicationContext).takeIf {
            try { it.start(5000, true); true } catch (e: Exception) { false }
        }
        ShareService.start(c)
    }
    /**
     * Clearing the field lets the next start() create a new server.
     */
    @Synchronized fun stopServer() { try { server?.stop() } catch (e: Exception) { }; server = null }

    /**
     * Returns the first site-local IPv4 address (10.x, 172.16-31.x or 192.168.x) on an up,
     * non-loopback interface, or null, which makes url() return "".
     */
    fun wifiIp(): String? = try {
        // only wlan, eth and hotspot (ap) interfaces; cellular is skipped
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && (it.name.startsWith("wlan") || it.name.startsWith("eth") || it.name.startsWith("ap")) }
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
    } catch (e: Exception) { null }

    /**
     * Unknown extensions are sent as application/octet-stream; aac is labelled audio/mp4.
     */
    private fun mime(ext: String): String = when (ext) {
        "mp4", "m4v" -> "video/mp4"; "mkv" -> "video/x-matroska"; "webm" -> "video/webm"
        "mp3" -> "audio/mpeg"; "m4a" -> "audio/mp4"; "aac" -> "audio/mp4"
        "ogg", "oga", "opus" -> "audio/ogg"; "wav" -> "audio/wav"; "flac" -> "audio/flac"; "wma" -> "audio/x-ms-wma"
        "avi" -> "video/x-msvideo"; "mov" -> "video/quicktime"; "3gp" -> "video/3gpp"; "ts" -> "video/mp2t"
        "mpg", "mpeg", "vob", "dat" -> "video/mpeg"
        "amr" -> "audio/amr"; "mid", "midi", "kar" -> "audio/midi"
        else -> "application/octet-stream"
    }

    /**
     * Every request must match the /m/ path pattern and carry the key, and the id is looked up in
     * both song maps.
     */
    private class Server(private val ctx: Context) : NanoHTTPD(PORT) {
        override fun serve(session: IHTTPSession): Response {
            // Accepts "/m/<id>" with an optional ".cdg" or ".txt", e.g. "/m/a0_17.cdg"; the key
            // comes from the query string, which is not part of the URI.
            val m = Regex("^/m/([av]\\d+_\\d+)(\\.cdg|\\.txt)?$").find(session.uri)
            // A bad path and a bad key both get 403, so ids cannot be probed without the key.
            if (m == null || session.parameters["k"]?.firstOrNull() != key)
                return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "")
            val it = findItem(m.groupValues[1])
                ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
            val suffix = m.groupValues[2]
            // lyrics: a file has a txt next to it, OR it has lyrics embedded from a fix/scan
            if (suffix == ".txt" && it.txt == null) embedded[it.id]?.let {
                return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", it)
            }
            // A pack is unpacked on demand, or taken from the cache if url() already unpacked it.
            val unz = if (it.zip) unzip(ctx, it) else null
            if (it.zip && unz == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
            // For a pack the unpacked files come first; otherwise the sidecar .cdg, the sidecar
            // .txt, or the song itself.
            val uri: Uri? = when (suffix) { ".cdg" -> unz?.second?.let { Uri.fromFile(it) } ?: it.cdg
                ".txt" -> it.txt; else -> unz?.first?.let { Uri.fromFile(it) } ?: it.uri }
            if (uri == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
            val pfd = try { ctx.contentResolver.openFileDescriptor(uri, "r") } catch (e: Exception) { null }
                ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
            // A provider may report a size of 0 or -1; the scanned size is used then.
            val len = if (pfd.statSize > 0) pfd.statSize else it.size
            val mimeType = if (suffix == ".cdg") "application/octet-stream" else if (suffix == ".txt") "text/plain; charset=utf-8" else mime(unz?.first?.extension?.lowercase(Locale.ROOT) ?: it.ext)
            // A FileInputStream on the descriptor exposes a channel, which the range branch uses
            // to seek.
            val fis = FileInputStream(pfd.fileDescriptor)
            // close the fd + stream when the response finishes sending
            val stream = object : FilterInputStream(fis) {
                // NanoHTTPD closes the response stream when sending ends; closing here also
                // releases the file descriptor.
                override fun close() { try { super.close() } catch (e: Exception) { }; try { pfd.close() } catch (e: Exception) { } }
            }
            // honor HTTP range so <video> can seek/scrub with large media
            val rangeHdr = session.headers.get("range")
            // Only the first range of a multi-range header is honored.
            if (rangeHdr != null && rangeHdr.startsWith("bytes=") && len > 0) {
                var st = 0L; var en = len - 1
                val spec = rangeHdr.removePrefix("bytes=").split(",")[0].trim()
                val dash = spec.indexOf('-')
                // A suffix range counts from the end, e.g. "bytes=-200" with len 1000 gives st 800
                // and en 999.
                if (dash == 0) { st = maxOf(len - (spec.substring(1).toLongOrNull() ?: 0L), 0L) }
                else { st = spec.substring(0, dash).toLongOrNull() ?: 0L
                       // An open end keeps en at len - 1, and a larger end is clamped, e.g.
                       // "bytes=100-5000" with len 1000 gives 100-999.
                       spec.substring(dash + 1).toLongOrNull()?.let { en = minOf(it, en) } }
                // A start at or past the end gets 416, with the total size in Content-Range.
                if (st >= len) { stream.close()
                    return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                        .apply { addHeader("Content-Range", "bytes */$len") } }
                fis.channel.position(st)   // FileInputStream supports real seeks: only slice [st,en] served
                // The declared length covers only the slice, e.g. 100-999 gives 900 bytes.
                val r = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, stream, en - st + 1)
                r.addHeader("Content-Range", "bytes $st-$en/$len"); r.addHeader("Accept-Ranges", "bytes")
                return r
            }
            // Without a valid range the whole file is sent, and Accept-Ranges tells the player it
            // may seek later.
            val r = newFixedLengthResponse(Response.Status.OK, mimeType, stream, len)
            r.addHeader("Accept-Ranges", "bytes"); return r
        }
    }
}
