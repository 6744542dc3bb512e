/*
 * Holds one set of audio-processing parameters as an immutable data class and builds it from a
 * JSON string. parse reads every key through small helpers that supply a default and clamp numbers
 * into a fixed range, so missing or out-of-range entries never reach the object unchecked. tuneSig
 * and harmSig combine a mode with the shared tuneKey and tuneMinor fields into a comparable
 * string.
 */
package com.dalbeno.remote

import org.json.JSONObject

/**
 * The defaults here match the defaults parse passes for each key it reads, so parsing "{}" yields
 * an object equal to VoxSettings().
 */
data class VoxSettings(
    val gateOn: Boolean = true,
    val gateDb: Float = -55f,
    val tune: String = "off",
    val tuneKey: Int = -1,
    val tuneMinor: Boolean = false,
    val lowCut: Float = 0f,
    val midQ: Float = 1f,
    val mQ: Float = 1f,
    val presQ: Float = 1f,
    val eqOn: Boolean = true,
    val lowDb: Float = -5f,
    val lowHz: Float = 60f,
    val midDb: Float = -2f,
    val midHz: Float = 350f,
    val mDb: Float = 0f,
    val mHz: Float = 1000f,
    val presDb: Float = 3f,
    val presHz: Float = 3000f,
    val hiDb: Float = 0f,
    val hiHz: Float = 8000f,
    val compOn: Boolean = true,
    val comp: Float = 0.5f,
    val maxOn: Boolean = false,
    val maxProc: Float = 0.4f,
    val maxLo: Float = 0.3f,
    val echoOn: Boolean = true,
    val echoLvl: Float = 0.3f,
    val echoMs: Float = 140f,
    val revOn: Boolean = true,
    val revLvl: Float = 0.5f,
    val revTail: Float = 4f,
    val revCut: Float = 600f,
    val revPre: Float = 40f,
    val revWidth: Float = 0.8f,
    val duck: Float = 0.4f,
    val dessOn: Boolean = true,
    val dess: Float = 0.5f,
    val dblOn: Boolean = false,
    val dbl: Float = 0.5f,
    val dblWidth: Float = 0.8f,
    val warmOn: Boolean = false,
    val warm: Float = 0.4f,
    val harm: String = "off",
    val harmLvl: Float = 0.5f,
    val amount: Float = 1f,
    val outGain: Float = 1f
) {
    /**
     * Gives "mode/key/minor" only when tune is one of PitchTune.MODES; for example key 2 in minor
     * gives "<tune>/2/true". Any other tune, including "off", gives an empty string.
     */
    fun tuneSig(): String = if (tune in PitchTune.MODES) "$tune/$tuneKey/$tuneMinor" else ""
    /**
     * Uses the same tuneKey and tuneMinor as tuneSig, but only for harm values "up", "down" or
     * "both"; "off" or any unknown value gives an empty string.
     */
    fun harmSig(): String = if (harm in setOf("up", "down", "both")) "$harm/$tuneKey/$tuneMinor" else ""

    companion object {
        /**
         * Any exception, such as malformed JSON, discards everything read so far and returns all
         * defaults. tune and harm are copied unchecked; unrecognized values only make the
         * signature methods return empty strings.
         */
        fun parse(j: String): VoxSettings = try {
            val o = JSONObject(j)
            // optDouble falls back to the default when the key is missing or not numeric, then the
            // value is clamped; gateDb 0 becomes -20 and -100 becomes -80.
            fun f(key: String, default: Float, min: Float, max: Float) =
                o.optDouble(key, default.toDouble()).toFloat().coerceIn(min, max)
            // optBoolean also accepts the strings "true" and "false"; anything else gives the
            // default.
            fun b(key: String, default: Boolean) = o.optBoolean(key, default)
            // tuneKey is clamped to -1..11, so 15 becomes 11. If maxProc is absent and maxAmt is
            // 1.5, maxProc becomes 1.
            VoxSettings(
                gateOn = b("gateOn", true),
                gateDb = f("gateDb", -55f, -80f, -20f),
                tune = o.optString("tune", "off"),
                tuneKey = o.optInt("tuneKey", -1).coerceIn(-1, 11),
                tuneMinor = b("tuneMinor", false),
                lowCut = f("lowCut", 0f, 0f, 200f),
                midQ = f("midQ", 1f, 0.5f, 6f),
                mQ = f("mQ", 1f, 0.5f, 6f),
                presQ = f("presQ", 1f, 0.5f, 6f),
                eqOn = b("eqOn", true),
                lowDb = f("lowDb", -5f, -15f, 12f),
                lowHz = f("lowHz", 60f, 40f, 250f),
                midDb = f("midDb", -2f, -12f, 12f),
                midHz = f("midHz", 350f, 150f, 1000f),
                mDb = f("mDb", 0f, -12f, 12f),
                mHz = f("mHz", 1000f, 500f, 3000f),
                presDb = f("presDb", 3f, -12f, 12f),
                presHz = f("presHz", 3000f, 1500f, 8000f),
                hiDb = f("hiDb", 0f, -12f, 12f),
                hiHz = f("hiHz", 8000f, 4000f, 12000f),
                compOn = b("compOn", true),
                comp = f("comp", 0.5f, 0f, 1f),
                maxOn = b("maxOn", false),
                // "maxAmt" is used when "maxProc" is missing
                maxProc = f("maxProc", f("maxAmt", 0.4f, 0f, 1f), 0f, 1f),
                maxLo = f("maxLo", 0.3f, 0f, 1f),
                echoOn = b("echoOn", true),
                echoLvl = f("echoLvl", 0.3f, 0f, 1f),
                echoMs = f("echoMs", 140f, 60f, 450f),
                revOn = b("revOn", true),
                revLvl = f("revLvl", 0.5f, 0f, 1f),
                revTail = f("revTail", 4f, 0.8f, 8f),
                revCut = f("revCut", 600f, 100f, 1500f),
                revPre = f("revPre", 40f, 0f, 150f),
                revWidth = f("revWidth", 0.8f, 0f, 1f),
                duck = f("duck", 0.4f, 0f, 1f),
                dessOn = b("dessOn", true),
                dess = f("dess", 0.5f, 0f, 1f),
                dblOn = b("dblOn", false),
                dbl = f("dbl", 0.5f, 0f, 1f),
                dblWidth = f("dblWidth", 0.8f, 0f, 1f),
                warmOn = b("warmOn", false),
                warm = f("warm", 0.4f, 0f, 1f),
                harm = o.optString("harm", "off"),
                harmLvl = f("harmLvl", 0.5f, 0f, 1f),
                amount = f("amount", 1f, 0f, 2f)
            )
        } catch (e: Exception) { VoxSettings() }
    }
}
