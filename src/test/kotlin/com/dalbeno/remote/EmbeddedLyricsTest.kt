/*
 * Builds FLAC streams by hand, the "fLaC" marker then metadata blocks and audio, and checks
 * EmbeddedLyrics both ways: writeFlac replaces only lyrics comments, adds a comment block where
 * none exists and writes nothing for other input, while flac and vorbisComments pick lyrics by key
 * and give null on cut-off data.
 */
package com.dalbeno.remote

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class EmbeddedLyricsTest {
    private fun write(input: ByteArray, text: String): ByteArray? {
        val out = ByteArrayOutputStream()
        return if (EmbeddedLyrics.writeFlac(input.inputStream(), out, text)) out.toByteArray() else null
    }
    /**
     * A FLAC metadata block: the last-block flag 0x80 or'd with the type, a 24-bit big-endian
     * length, then the body; the 34-byte info body gets length bytes 00 00 22.
     */
    private fun block(type: Int, body: ByteArray, last: Boolean = false) =
        byteArrayOf(((if (last) 0x80 else 0) or type).toByte(), (body.size shr 16).toByte(), (body.size shr 8).toByte(), body.size.toByte()) + body
    private val info = ByteArray(34) { it.toByte() }
    private val audio = ByteArray(3000) { (it * 7).toByte() }

    @Test fun writeFlacReplacesOnlyTheLyricsComments() {
        // Both lyrics keys go, other comments and the vendor stay, and one LYRICS entry is
        // appended after them.
        val out = write(flacBytes("TITLE=t", "lyrics=a", "UNSYNCED LYRICS=b", "ARTIST=x", vendor = "v"), "new\nwords")!!
        val expected = "fLaC".toByteArray() + block(0, info) + block(4, vorbis("v", "TITLE=t", "ARTIST=x", "LYRICS=new\nwords")) +
            block(1, ByteArray(20), last = true) + audio
        assertArrayEquals(expected, out)
        assertEquals("new\nwords", EmbeddedLyrics.flac(out.inputStream()))
    }

    @Test fun writeFlacAddsACommentBlockWhereThereIsNone() {
        assertArrayEquals("fLaC".toByteArray() + block(0, info) + block(4, vorbis("", "LYRICS=la")) + block(1, ByteArray(20), last = true) + audio,
            write(flacBytes(vendor = null), "la"))
        // STREAMINFO alone: the new block comes last and carries the flag.
        assertArrayEquals("fLaC".toByteArray() + block(0, info) + block(4, vorbis("", "LYRICS=la"), last = true) + audio,
            write("fLaC".toByteArray() + block(0, info, last = true) + audio, "la"))
    }

    @Test fun writeFlacRefusesWhatIsNotAFlac() {
        val out = ByteArrayOutputStream()
        assertFalse(EmbeddedLyrics.writeFlac("ID3\u0004 mp3 data".byteInputStream(), out, "la"))
        assertFalse(EmbeddedLyrics.writeFlac(ByteArray(2).inputStream(), out, "la"))
        assertEquals(0, out.size())
    }

    @Test fun flacReadsTheFirstKeyInPriorityAndSurvivesTruncation() {
        // c wins although d comes first, and neither the blank Lyrics nor LYRICS=late is taken, so
        // the choice goes by key, not position.
        assertEquals("c", EmbeddedLyrics.flac(flacBytes("UNSYNCED_LYRICS=d", "UnsyncedLyrics=c", "Lyrics= ", "LYRICS=late").inputStream()))
        assertEquals("first", EmbeddedLyrics.flac(flacBytes("LYRICS=first", "LYRICS=second").inputStream()))
        assertNull(EmbeddedLyrics.flac(flacBytes("TITLE=x").inputStream()))
        val whole = flacBytes("LYRICS=words")
        assertNull(EmbeddedLyrics.flac(whole.copyOf(50).inputStream()))
        // A comment whose length runs past its block ends the list; the entries before it count.
        val body = vorbis("v", "LYRICS=kept", "TITLE=cut")
        assertEquals("kept", EmbeddedLyrics.vorbisComments(body.copyOf(body.size - 2)))
        // A vendor length of 100 in a 6-byte body gives null.
        assertNull(EmbeddedLyrics.vorbisComments(byteArrayOf(100, 0, 0, 0, 1, 2)))
    }
}
