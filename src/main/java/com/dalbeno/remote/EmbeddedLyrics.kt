/*
 * Pulls an unsynchronised lyrics string out of a FLAC file's metadata. flac checks the four-byte
 * marker and walks the metadata block headers, skipping every block except the Vorbis comment
 * block. It hands that block's body to vorbisComments, which reads the length-prefixed vendor
 * string and comment list. The result is the first non-blank value among the accepted tag names.
 */
package com.dalbeno.remote

/**
 * Reads lyrics stored in an audio file's own tags (LYRICS / UNSYNCEDLYRICS and their variants).
 * Only FLAC is handled: the Vorbis comment metadata block is parsed, anything else yields null.
 */
object EmbeddedLyrics {

    /**
     * Order is priority: vorbisComments returns the earliest key in this list whose text is not
     * blank, so LYRICS wins over UNSYNCEDLYRICS. Tag names are upper-cased before they are
     * compared.
     */
    private val KEYS = listOf("LYRICS", "UNSYNCEDLYRICS", "UNSYNCED LYRICS", "UNSYNCED_LYRICS")

    /** Lyrics text from a FLAC stream's Vorbis comments, or null. Never throws. */
    fun flac(input: java.io.InputStream): String? {
        return try {
            // A read past the end throws EOFException, which the catch below turns into null.
            val d = java.io.DataInputStream(if (input is java.io.BufferedInputStream) input else java.io.BufferedInputStream(input, 65536))
            val magic = ByteArray(4)
            d.readFully(magic)
            if (String(magic, Charsets.ISO_8859_1) != "fLaC") return null
            var found: String? = null
            // Walk the metadata blocks until the Vorbis comment block has been read or the last block is reached.
            while (found == null) {
                val head = d.readUnsignedByte()
                val last = head and 0x80 != 0
                val type = head and 0x7f
                // The header is one byte with the last-block flag in bit 7 and the type in the low
                // seven bits, then a 24-bit big-endian length. For example, bytes 84 00 01 00 give
                // last=true, type=4, len=256.
                val len = (d.readUnsignedByte() shl 16) or (d.readUnsignedByte() shl 8) or d.readUnsignedByte()
                if (type == 4 && len in 8..MAX_BLOCK) {
                    val block = ByteArray(len)
                    d.readFully(block)
                    // An empty string, not null, marks the comment block as read, so the loop
                    // stops even when it holds no lyrics; the final takeIf turns it back into
                    // null.
                    found = vorbisComments(block) ?: ""
                } else {
                    skipFully(d, len.toLong())
                }
                if (last || type == 127) break
            }
            found?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }

    /** Parse a FLAC VORBIS_COMMENT block body; return the lyrics value, or null. */
    fun vorbisComments(b: ByteArray): String? {
        var p = 0
        fun u32(): Int {
            // Comment lengths are 32-bit little-endian, unlike the big-endian block header. A
            // value with the top bit set comes back negative, and the callers reject it.
            val v = (b[p].toInt() and 0xff) or ((b[p + 1].toInt() and 0xff) shl 8) or
                ((b[p + 2].toInt() and 0xff) shl 16) or ((b[p + 3].toInt() and 0xff) shl 24)
            p += 4
            return v
        }
        val vendor = u32()
        if (vendor < 0 || p + vendor > b.size) return null
        p += vendor
        val count = u32()
        val map = HashMap<String, String>()
        for (i in 0 until count) {
            if (p + 4 > b.size) break
            val l = u32()
            // A truncated entry ends the scan but keeps the keys already collected.
            if (l < 0 || p + l > b.size) break
            val s = String(b, p, l, Charsets.UTF_8)
            p += l
            val eq = s.indexOf('=')
            // eq > 0 skips entries with no '=' or an empty name. Only the first occurrence of each
            // key is kept, so a later duplicate cannot replace it.
            if (eq > 0) {
                val k = s.substring(0, eq).uppercase()
                if (k in KEYS && k !in map) map[k] = s.substring(eq + 1)
            }
        }
        for (k in KEYS) map[k]?.let { if (it.isNotBlank()) return it }
        return null
    }

    /**
     * Copies a FLAC with its lyrics set to [text]: in the Vorbis comment block the KEYS entries
     * give way to one LYRICS entry, the vendor string and the other comments stay, and a block is
     * added after STREAMINFO where there is none. Every other block and the audio frames are
     * copied unchanged. False when the input is not a FLAC.
     */
    fun writeFlac(input: java.io.InputStream, output: java.io.OutputStream, text: String): Boolean {
        val d = java.io.DataInputStream(java.io.BufferedInputStream(input, 65536))
        val magic = ByteArray(4)
        try { d.readFully(magic) } catch (e: java.io.EOFException) { return false }
        if (String(magic, Charsets.ISO_8859_1) != "fLaC") return false
        val blocks = ArrayList<Pair<Int, ByteArray>>()
        while (true) {
            val head = d.readUnsignedByte()
            val len = (d.readUnsignedByte() shl 16) or (d.readUnsignedByte() shl 8) or d.readUnsignedByte()
            val body = ByteArray(len)
            d.readFully(body)
            blocks.add((head and 0x7f) to body)
            if (head and 0x80 != 0) break
        }
        val lyrics = "LYRICS=$text".toByteArray(Charsets.UTF_8)
        val i = blocks.indexOfFirst { it.first == 4 }
        val comment = java.io.ByteArrayOutputStream()
        fun u32(v: Int) { for (k in 0..3) comment.write((v ushr (8 * k)) and 0xff) }
        val kept = ArrayList<ByteArray>()
        var vendor = ByteArray(0)
        if (i >= 0) {
            val b = blocks[i].second
            val w = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            vendor = ByteArray(w.int).also { w.get(it) }
            repeat(w.int) {
                val e = ByteArray(w.int).also { w.get(it) }
                val eq = String(e, Charsets.UTF_8).indexOf('=')
                if (eq <= 0 || String(e, Charsets.UTF_8).substring(0, eq).uppercase() !in KEYS) kept.add(e)
            }
        }
        u32(vendor.size); comment.write(vendor)
        u32(kept.size + 1)
        for (e in kept) { u32(e.size); comment.write(e) }
        u32(lyrics.size); comment.write(lyrics)
        if (comment.size() > MAX_BLOCK) throw java.io.IOException("lyrics too long")
        val block = 4 to comment.toByteArray()
        if (i >= 0) blocks[i] = block else blocks.add(minOf(1, blocks.size), block)
        output.write(magic)
        for ((n, b) in blocks.withIndex()) {
            output.write((if (n == blocks.size - 1) 0x80 else 0) or b.first)
            output.write(b.second.size shr 16); output.write(b.second.size shr 8); output.write(b.second.size)
            output.write(b.second)
        }
        d.copyTo(output, 65536)
        return true
    }

    private fun skipFully(d: java.io.InputStream, n: Long) {
        var left = n
        while (left > 0) {
            // skip may return 0 before the end of the stream, so one byte is read to tell a stall
            // from the end of the data.
            val s = d.skip(left)
            if (s <= 0) {
                if (d.read() < 0) throw java.io.EOFException()
                left--
            } else {
                left -= s
            }
        }
    }

    private const val MAX_BLOCK = 4_194_304
}
