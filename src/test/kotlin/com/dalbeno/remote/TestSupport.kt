/*
 * Test helpers: waitFor pumps the main looper until a condition holds, the view helpers read or
 * click text in an activity's window, call and field reach private members by reflection, and the
 * rest build synthetic FLAC bytes and audio samples.
 */
package com.dalbeno.remote

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.ServerSocket
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [cond] holds, as the app's threads post back to it. */
fun waitFor(what: String, ms: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        // Idling first runs what other threads posted to the main looper before cond is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/**
 * Port 0 makes the system pick a free port, which is released again when use closes the socket.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun Activity.texts(): List<String> = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * An exact text match wins; otherwise the first text containing label is clicked, and first throws
 * if none does.
 */
fun Activity.tap(label: String) = views(window.decorView).filterIsInstance<TextView>().let { v ->
    (v.firstOrNull { it.text.toString() == label } ?: v.first { it.text.contains(label) }).performClick() }

/** Calls a private member of [obj] by name. */
fun call(obj: Any, name: String, vararg args: Any?): Any? =
    obj.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }.apply { isAccessible = true }.invoke(obj, *args)

fun field(obj: Any, name: String): Any? = obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(obj)

/** A small FLAC: STREAMINFO, an optional Vorbis comment block, padding, then frame bytes. */
fun flacBytes(vararg comments: String, vendor: String? = "test vendor", audio: ByteArray = ByteArray(3000) { (it * 7).toByte() }): ByteArray {
    val o = java.io.ByteArrayOutputStream()
    fun block(type: Int, body: ByteArray, last: Boolean = false) {
        // Header: last-block flag in the high bit, type below, then a 24-bit big-endian length;
        // write keeps only the low byte, so 34 becomes hex bytes 00 00 22.
        o.write((if (last) 0x80 else 0) or type); o.write(body.size shr 16); o.write(body.size shr 8); o.write(body.size); o.write(body)
    }
    o.write("fLaC".toByteArray())
    block(0, ByteArray(34) { it.toByte() })
    // A null vendor drops the comment block, leaving STREAMINFO then padding.
    if (vendor != null) block(4, vorbis(vendor, *comments))
    block(1, ByteArray(20), last = true)
    o.write(audio)
    return o.toByteArray()
}

fun vorbis(vendor: String, vararg comments: String): ByteArray {
    val b = java.nio.ByteBuffer.allocate(1 shl 16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    fun str(s: String) { val x = s.toByteArray(); b.putInt(x.size); b.put(x) }
    str(vendor); b.putInt(comments.size); comments.forEach { str(it) }
    return b.array().copyOf(b.position())
}

/** A sung-like voice: [lead] s of silence, then a harmonic tone gliding from [f0] to [f1] Hz with vibrato. */
fun voice(sec: Double, f0: Double = 220.0, f1: Double = 262.0, lead: Double = 0.0, rate: Int = 22050): FloatArray {
    // ph carries phase across samples because the initializer runs in index order, so the glide
    // stays continuous.
    val n = ((lead + sec) * rate).toInt(); var ph = 0.0
    return FloatArray(n) { i ->
        val t = i.toDouble() / rate - lead
        if (t < 0) 0f else {
            // Linear glide times a vibrato of up to 0.3 semitone at 5 Hz; at t = 0 the sine is 0,
            // so f equals f0.
            val f = (f0 + (f1 - f0) * t / sec) * Math.pow(2.0, 0.3 / 12 * Math.sin(2 * Math.PI * 5 * t))
            ph += 2 * Math.PI * f / rate
            (0.3 * (1..5).sumOf { k -> Math.sin(k * ph) / k } / 1.5).toFloat()
        }
    }
}

fun tone(hz: Double, n: Int, amp: Double = 0.5, rate: Int = 22050) = FloatArray(n) { (amp * Math.sin(2 * Math.PI * hz * it / rate)).toFloat() }
