/*
 * Two content providers play the platform's media store and external-storage documents provider
 * for Robolectric tests. They answer from companion collections that each test fills before the
 * app queries them. MediaProvider filters its static rows by collection, volume and a LIKE
 * pattern, and opens a row's file by id. DocsProvider resolves ids of the form volume:path against
 * folders in its static map. It lists a folder's children, opens a document and creates an empty
 * file through call. Nothing shown ever removes entries from either collection.
 */
package com.dalbeno.remote

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.MediaStore
import java.io.File

/** Android's MediaStore, played by the tests: real files, each listed in one collection. */
class MediaProvider : ContentProvider() {
    /**
     * One media entry. Queries return id for every column except name and size, and openFile
     * matches id against the URI's last segment. path is the string the LIKE pattern is tested
     * against, while file is what is sized, named and opened.
     */
    class Row(val id: Long, val volume: String, val kind: String, val path: String, val file: File)
    /**
     * Shared by every instance; tests add rows before querying.
     */
    companion object { val rows = ArrayList<Row>() }

    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
        val (volume, kind) = uri.pathSegments
        // The first selection argument is taken as a LIKE pattern: the whole string is quoted and
        // each % reopens as .*, so PKR_Media/% becomes \QPKR_Media/\E.*\Q\E and matches any path
        // starting PKR_Media/. The selection text itself is ignored and args must hold at least
        // one value.
        val like = Regex(Regex.escape(args!![0]).replace("%", "\\E.*\\Q"))
        val c = MatrixCursor(projection)
        // Collection file and volume external act as wildcards; matches are ordered by file name.
        rows.filter { (kind == "file" || it.kind == kind) && (volume == "external" || it.volume == volume) && like.matches(it.path) }
            .sortedBy { it.file.name }.forEach { r ->
                c.addRow(projection!!.map { when (it) { MediaStore.MediaColumns.DISPLAY_NAME -> r.file.name; MediaStore.MediaColumns.SIZE -> r.file.length(); else -> r.id } })
            }
        return c
    }

    /**
     * The last URI segment is parsed as a number; first throws if no row has that id.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(rows.first { it.id == uri.lastPathSegment!!.toLong() }.file, ParcelFileDescriptor.parseMode(mode))

    /**
     * The remaining operations are inert: no type, no inserts, and zero rows changed.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The external-storage documents provider, played by the tests over folders on disk. */
class DocsProvider : ContentProvider() {
    /** Volume id ("primary", a USB uuid) to its folder. */
    companion object { val volumes = HashMap<String, File>() }

    /**
     * A document id volume:relative resolves under that volume's folder, so primary:PKR_Media/a
     * with primary mapped to /tmp/x gives /tmp/x/PKR_Media/a; an unmapped volume leaves a null
     * parent.
     */
    private fun file(docId: String) = File(volumes[docId.substringBefore(':')], docId.substringAfter(':'))

    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
        // The URI's document id names the folder to list; listFiles!! throws if it is not a
        // readable directory.
        val dir = DocumentsContract.getDocumentId(uri)
        val c = MatrixCursor(projection)
        for (f in file(dir).listFiles()!!.sortedBy { it.name }) c.addRow(projection!!.map {
            when (it) {
                // Appending /name and folding :/ into : keeps every child in volume:path form:
                // primary: plus /a gives primary:a, primary:PKR plus /a gives primary:PKR/a.
                Document.COLUMN_DOCUMENT_ID -> "$dir/${f.name}".replace(":/", ":")
                Document.COLUMN_DISPLAY_NAME -> f.name
                Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                else -> f.length()
            }
        })
        return c
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /**
     * Any method name is handled alike: the child id joins the parent document's id and the
     * display name from extras, an empty file is created there if absent, and its document URI
     * under the same tree is returned. Missing extras or uri throw.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val parent = extras!!.getParcelable("uri", Uri::class.java)!!
        val id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME)
        file(id).createNewFile()
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id)) }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
