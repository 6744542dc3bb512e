package com.dalbeno.remote

import android.net.Uri

/** The TV's join link: http://host:port/join#tv=host:port&wifi=WIFI:…; */
object JoinLink {
    /**
     * The key=value pairs of a join link's fragment, or null for any other text. The encoded
     * fragment is split on '&' before each value is decoded, so an escaped '&' stays in its value.
     */
    fun params(text: String): Map<String, String>? {
        val u = Uri.parse(text.trim())
        if (u.scheme != "http" && u.scheme != "https") return null
        if (u.path != "/join") return null
        val p = HashMap<String, String>()
        for (part in (u.encodedFragment ?: "").split("&")) { val i = part.indexOf('='); if (i > 0) p[part.substring(0, i)] = Uri.decode(part.substring(i + 1)) }
        return p
    }
}
