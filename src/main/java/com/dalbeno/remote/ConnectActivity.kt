/*
 * Connects the phone to a TV by host and port, taking the address from a scanned QR code, an
 * optional launch extra, mDNS discovery or typed input. Every route ends in a probe of the TV's
 * /api/info endpoint on a worker thread. On success it stores "host:port" in the "remote"
 * preferences, sets RESULT_OK and finishes. QR text is first expanded by fromInvite, then split
 * into an address by parse and into Wi-Fi credentials by parseWifi. If the TV can't be reached and
 * credentials exist, joinWifi picks a join route by SDK level and records pendingTv and
 * pendingWifi, so that waitForTv can poll after the system screen returns through
 * onActivityResult. Discovery runs only between onStart and onStop, resolving found services one
 * at a time on the UI thread.
 */
package com.dalbeno.remote

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.integration.android.IntentIntegrator
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Find the TV, entirely in-app: scan its QR code with the embedded reader,
 * or auto-discover it on the Wi-Fi, or type an address.
 *
 * If the phone isn't on the TV's network, the same QR code can carry the Wi-Fi
 * credentials, and we can join it for you:
 *   • Android 11+       → a single system prompt to join
 *   • Android 10        → Wi-Fi panel (password on clipboard ready to paste)
 *   • Android 9 and older → direct join
 */
class ConnectActivity : Activity() {
  companion object {
    const val EXTRA_QR = "qr"   // optional: a QR code text the caller already has
    /**
     * One request code covers both Wi-Fi screens, so onActivityResult can tell their return apart
     * from the scanner's.
     */
    private const val REQ_WIFI = 77
  }

  /**
   * Read afresh on each access; its "host" entry holds "host:port" and also pre-fills the address
   * field.
   */
  private val prefs get() = getSharedPreferences("remote", MODE_PRIVATE)
  private lateinit var found: LinearLayout
  private lateinit var status: TextView
  private lateinit var address: EditText
  /**
   * nsd, dl and lock are filled by startDiscovery and released by stopDiscovery; a null dl means
   * there is no discovery to stop.
   */
  private var nsd: NsdManager? = null
  private var dl: NsdManager.DiscoveryListener? = null
  private var lock: WifiManager.MulticastLock? = null
  /**
   * Holds "host:port" keys; add returns false for a repeat, so each TV gets one button, and the
   * set is never cleared while this instance lives.
   */
  private val seen = HashSet<String>()
  /**
   * Set by joinWifi before any system screen opens, because waitForTv reads them only after that
   * screen returns.
   */
  private var pendingTv: Pair<String, Int>? = null
  private var pendingWifi: Wifi? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.statusBarColor = Color.parseColor("#160f2b")
    buildUi()
    // Only on a fresh start, so recreating the activity, for example on rotation, does not process
    // the same QR code again.
    if (savedInstanceState == null) intent.getStringExtra(EXTRA_QR)?.let { onQr(it) }
  }

  /**
   * Discovery follows visibility: the scanner and Wi-Fi screens stop it while they are in front,
   * and it restarts when this screen returns.
   */
  override fun onStart() { super.onStart(); startDiscovery() }
  override fun onStop() { stopDiscovery(); super.onStop() }

  /**
   * At density 2.0, dp(22) gives 44 px; toInt truncates any fraction.
   */
  private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
  private fun round(color: String, r: Int = 14) = GradientDrawable().apply { setColor(Color.parseColor(color)); cornerRadius = dp(r).toFloat() }

  private fun button(text: String, primary: Boolean, onClick: () -> Unit): Button = Button(this).apply {
    this.text = text; isAllCaps = false; textSize = 16f; setTypeface(typeface, Typeface.BOLD)
    setTextColor(Color.parseColor(if (primary) "#1e1035" else "#f4f2fa"))
    background = round(if (primary) "#ffd60a" else "#251d40")
    minHeight = dp(52); setOnClickListener { onClick() }
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and content height.
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) }
  }

  private fun buildUi() {
    val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(40), dp(22), dp(30)) }

    root.addView(LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      addView(TextView(context).apply {
        text = "Connect to TV"; textSize = 28f; setTypeface(typeface, Typeface.BOLD)
        setTextColor(Color.parseColor("#ffd60a"))
        // Zero width with weight 1 gives the title all the row space left after the 44 dp close
        // button.
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
      })
      addView(TextView(context).apply {
        text = "✕"; contentDescription = "Close"; textSize = 22f
        setTextColor(Color.parseColor("#f4f2fa")); gravity = Gravity.CENTER
        background = round("#251d40", 22)
        layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
        // Closing leaves the stored host untouched.
        setOnClickListener { setResult(RESULT_CANCELED); finish() }
      })
    })

    root.addView(TextView(this).apply {
      text = "Make sure PAX Karaoke is running,\nthen scan the QR code from it."
      textSize = 17f; setTextColor(Color.parseColor("#f4f2fa"))
      setLineSpacing(0f, 1.25f); setPadding(0, dp(10), 0, 0)
    })

    status = TextView(this).apply { text = "Looking for PAX Karaoke TVs on this Wi-Fi…"; textSize = 15f; setTextColor(Color.parseColor("#f4f2fa")); setPadding(0, dp(26), 0, dp(4)) }
    root.addView(status)
    found = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.addView(found)

    root.addView(button("📷  Scan the QR code on the TV", true) {
      // The scan result comes back through onActivityResult, where
      // IntentIntegrator.parseActivityResult recognises it.
      IntentIntegrator(this).setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        .setPrompt("Point at the QR code on the TV").setBeepEnabled(false).setOrientationLocked(false).initiateScan()
    })

    root.addView(TextView(this).apply { text = "Or type the TV's address"; textSize = 14f; setTextColor(Color.parseColor("#a59fbf")); setPadding(0, dp(26), 0, dp(6)) })
    address = EditText(this).apply {
      hint = "192.168.1.50"; setText(prefs.getString("host", "") ?: "")
      setTextColor(Color.WHITE); setHintTextColor(Color.parseColor("#6b6290"))
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
      imeOptions = EditorInfo.IME_ACTION_GO; background = round("#1b1530", 12); setPadding(dp(14), dp(12), dp(14), dp(12))
      // Returning true consumes every editor action, not only GO.
      setOnEditorActionListener { _, _, _ -> tryConnect(text.toString(), silent = false); true }
    }
    root.addView(address)
    root.addView(button("Connect", false) { tryConnect(address.text.toString(), silent = false) })

    root.addView(TextView(this).apply {
      text = "The TV's QR code can also put this phone on the TV's Wi-Fi."
      textSize = 13f; setTextColor(Color.parseColor("#a59fbf"))
      setPadding(0, dp(18), 0, 0); gravity = Gravity.CENTER
    })

    setContentView(SafeArea.wrap(this, ScrollView(this).apply { setBackgroundColor(Color.parseColor("#0f0b1d")); addView(root) }, Color.parseColor("#0f0b1d")))
  }

  /** Accept bare address/host or a join link; normalize to host and port. */
  private fun parse(input: String): Pair<String, Int>? {
    // When the input is a join link, only its "tv" parameter counts: a missing, blank or
    // slash-containing value yields null, and any other value is parsed again as a bare address.
    JoinLink.params(input)?.let { p -> return p["tv"]?.takeIf { it.isNotBlank() && !it.contains("/") }?.let { parse(it) } }
    val s = input.trim(); if (s.isEmpty()) return null
    val uri = Uri.parse(if (s.contains("://")) s else "http://$s")
    val host = uri.host ?: return null
    return host to (if (uri.port > 0) uri.port else 8080)
  }

  /** SSID and password taken from a WIFI: QR payload. */
  private data class Wifi(val ssid: String, val pass: String)

  /** Expand a printed invite link (…/join#tv=…&wifi=WIFI:…) into a connect link
   *  (http://host:port/#wifi=WIFI:…). Pass through anything else. */
  private fun fromInvite(text: String): String {
    val u = Uri.parse(text.trim())
    /**
     * Anything that is not an invite, such as a connect link or a bare address, is returned
     * unchanged.
     */
    val isInvite = u.scheme == "paxkaraoke" || (u.host?.endsWith("tvinvite.example") == true && u.path?.startsWith("/join") == true)
    if (!isInvite) return text
    val p = HashMap<String, String>()
    for (part in (u.encodedFragment ?: "").split("&")) { val i = part.indexOf('='); if (i > 0) p[part.substring(0, i)] = Uri.decode(part.substring(i + 1)) }
    val tv = p["tv"] ?: return text
    val wifi = p["wifi"] ?: ""
    return "http://$tv/" + if (wifi.startsWith("WIFI:")) "#wifi=" + Uri.encode(wifi) else ""
  }

  /** Probe the TV's info endpoint on another thread; on success remember it and close. */
  private fun tryConnect(input: String, silent: Boolean) {
    // With silent set, unparsable input leaves the status text unchanged.
    val hp = parse(input) ?: run { if (!silent) status.text = "Type the address shown on the TV."; return }
    status.text = "Connecting to ${hp.first}…"
    thread {
      val ok = reachable(hp)
      runOnUiThread {
        // Same ending as connected: store the address, report OK, close.
        if (ok) { prefs.edit().putString("host", "${hp.first}:${hp.second}").apply(); setResult(RESULT_OK); finish() }
        else status.text = if (silent)
          "Couldn't reach your last TV. Pick one below, scan its QR code, or type its address."
        else "No PAX Karaoke TV at ${hp.first}. Check the address and that you're on the same Wi-Fi."
      }
    }
  }

  /**
   * A TV counts only if /api/info returns JSON containing "url". Any exception, such as a timeout,
   * an error status (getInputStream throws) or non-JSON text, yields false. The timeout applies
   * separately to connecting and to reading.
   */
  private fun reachable(hp: Pair<String, Int>, timeout: Int = 2500): Boolean = try {
    val c = URL("http://${hp.first}:${hp.second}/api/info").openConnection() as HttpURLConnection
    c.connectTimeout = timeout; c.readTimeout = timeout
    val body = c.inputStream.bufferedReader().use { it.readText() }
    c.disconnect(); JSONObject(body).has("url")
  } catch (_: Exception) { false }

  private fun connected(hp: Pair<String, Int>) {
    prefs.edit().putString("host", "${hp.first}:${hp.second}").apply()
    setResult(RESULT_OK); finish()
  }

  private fun parseWifi(qr: String): Wifi? {
    val p = JoinLink.params(qr)
    // The payload comes from the join link's "wifi" parameter, or else from a fragment starting
    // "wifi=". Uri.fragment is decoded, which undoes the encoding added by fromInvite.
    val wifi = if (p != null) p["wifi"] ?: return null else run {
      val frag = Uri.parse(qr).fragment ?: return null
      if (!frag.startsWith("wifi=")) return null
      frag.removePrefix("wifi=")
    }
    if (!wifi.startsWith("WIFI:")) return null
    val map = HashMap<String, String>()
    var key = StringBuilder(); var vb = StringBuilder(); var inV = false
    // Starts at 5 to skip the "WIFI:" prefix.
    var i = 5
    // Fields have the form KEY:value; and a backslash makes the next character literal. Only the
    // first unescaped colon starts the value, and a semicolon commits the field. For example,
    // "WIFI:T:WPA;S:my\;net;P:pa:ss;;" gives S "my;net" and P "pa:ss". A last field without ';' is
    // dropped, and fields with an empty key are ignored.
    while (i < wifi.length) {
      val c = wifi[i]
      if (c == '\\' && i + 1 < wifi.length) { (if (inV) vb else key).append(wifi[i + 1]); i++ }
      else if (c == ':' && !inV) inV = true
      else if (c == ';') { if (key.isNotEmpty()) map[key.toString()] = vb.toString(); key = StringBuilder(); vb = StringBuilder(); inV = false }
      else (if (inV) vb else key).append(c)
      i++
    }
    val ssid = map["S"]?.takeIf { it.isNotEmpty() } ?: return null
    // T:nopass forces an empty password even when P is present; a missing P also gives an empty
    // password, which joinWifi treats as an open network.
    val pass = if (map["T"] == "nopass") "" else (map["P"] ?: "")
    return Wifi(ssid, pass)
  }

  private fun onQr(qr: String) {
    val text = fromInvite(qr) // expand an invite link if present
    val hp = parse(text) ?: run { status.text = "That QR code isn't from a PAX Karaoke TV."; return }
    // Pre-filled so the user can retry by hand if the automatic steps fail.
    address.setText("${hp.first}:${hp.second}") // pre-fill as a manual fallback
    val wifi = parseWifi(text)
    status.text = "Connecting to the TV…"
    thread {
      // Wi-Fi joining is attempted only when the TV is unreachable on the current network.
      if (reachable(hp, 2000)) { runOnUiThread { connected(hp) }; return@thread }
      runOnUiThread {
        if (wifi == null) status.text = "Can't reach the TV. Join the TV's Wi-Fi, then scan again."
        else joinWifi(hp, wifi)
      }
    }
  }

  private fun joinWifi(hp: Pair<String, Int>, w: Wifi) {
    pendingTv = hp; pendingWifi = w
    status.text = "Joining Wi-Fi “${w.ssid}”…"
    try {
      // On API 30 and later, the system add-networks prompt is shown. A WPA2 passphrase is set
      // only when a password exists; otherwise the suggestion is for an open network.
      if (Build.VERSION.SDK_INT >= 30) {
        val sug = WifiNetworkSuggestion.Builder().setSsid(w.ssid).apply { if (w.pass.isNotEmpty()) setWpa2Passphrase(w.pass) }.build()
        startActivityForResult(Intent(Settings.ACTION_WIFI_ADD_NETWORKS).putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, arrayListOf(sug)), REQ_WIFI)
      } else if (Build.VERSION.SDK_INT == 29) {
        // The API 29 Wi-Fi panel takes no network details, so the password goes to the clipboard
        // for the user to paste.
        if (w.pass.isNotEmpty()) (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Wi-Fi password", w.pass))
        status.text = "Pick “${w.ssid}”${if (w.pass.isNotEmpty()) " and paste the password (copied)." else "."} Then come back here."
        startActivityForResult(Intent(Settings.Panel.ACTION_WIFI), REQ_WIFI)
      } else {
        val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        if (!wm.isWifiEnabled) wm.isWifiEnabled = true
        val conf = WifiConfiguration().apply {
          // WifiConfiguration expects ASCII SSIDs and passphrases wrapped in double quotes.
          SSID = "\"${w.ssid}\""
          if (w.pass.isEmpty()) allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) else preSharedKey = "\"${w.pass}\""
        }
        @Suppress("DEPRECATION")
        run {
          // addNetwork returns -1 on failure, and the lookup below then falls back to an existing
          // entry with the same quoted SSID.
          var id = wm.addNetwork(conf)
          // Already configured: reuse the existing network entry
          if (id == -1) id = wm.configuredNetworks?.firstOrNull { it.SSID == conf.SSID }?.networkId ?: -1
          // enableNetwork with true disables other networks before reconnecting; when id stays -1
          // nothing changes, but waitForTv still polls.
          if (id != -1) { wm.disconnect(); wm.enableNetwork(id, true); wm.reconnect() }
        }
        waitForTv()
      }
    } catch (_: Exception) {
      // Covers any exception, for example when no activity handles the settings intent.
      status.text = "Couldn't join “${w.ssid}” automatically. Join it in Wi-Fi settings, then scan again."
    }
  }

  private fun waitForTv() {
    // Without a pending TV, nothing happens.
    val hp = pendingTv ?: return; val ssid = pendingWifi?.ssid ?: ""
    thread {
      // Up to 20 probes, 2 s apart: about 40 s of sleeping plus each probe's own timeouts before
      // giving up.
      repeat(20) { if (reachable(hp, 1500)) { runOnUiThread { connected(hp) }; return@thread }; Thread.sleep(2000) }
      runOnUiThread { status.text = "Still can't reach the TV. Check that this phone is on “$ssid”, then scan again." }
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Any result from the Wi-Fi screens, accepted or not, starts polling. Other results go to
    // IntentIntegrator, which returns null for codes it doesn't own; a cancelled scan has null
    // contents and is ignored.
    if (requestCode == REQ_WIFI) { waitForTv(); return }
    val res = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
    if (res != null) { res.contents?.let { onQr(it) }; return }
    super.onActivityResult(requestCode, resultCode, data)
  }

  // ---- mDNS discovery ----
  private val resolveQueue = ArrayDeque<NsdServiceInfo>()
  private var resolving = false

  private fun startDiscovery() {
    try {
      val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
      // The multicast lock lets Wi-Fi deliver the multicast packets mDNS needs. Because it is not
      // reference counted, one release frees it.
      lock = wm.createMulticastLock("qc-discovery").apply { setReferenceCounted(false); acquire() }
      nsd = getSystemService(NSD_SERVICE) as NsdManager
      dl = object : NsdManager.DiscoveryListener {
        // Failures are ignored and the status keeps its "Looking for" text.
        override fun onStartDiscoveryFailed(s: String?, e: Int) {}
        override fun onStopDiscoveryFailed(s: String?, e: Int) {}
        override fun onDiscoveryStarted(s: String?) {}
        override fun onDiscoveryStopped(s: String?) {}
        override fun onServiceLost(info: NsdServiceInfo?) {}
        override fun onServiceFound(info: NsdServiceInfo?) {
          if (info == null) return
          // The callback arrives off the UI thread, so the queue is touched only after hopping
          // onto it.
          runOnUiThread { resolveQueue.add(info); resolveNext() }
        }
      }
      // Any setup exception is swallowed, leaving QR scanning and manual entry as the only routes.
      nsd?.discoverServices("_dalbeno._tcp.", NsdManager.PROTOCOL_DNS_SD, dl!!)
    } catch (_: Exception) { }
  }

  private fun stopDiscovery() {
    // Each step has its own try, so a failure while stopping discovery still releases the lock.
    try { dl?.let { nsd?.stopServiceDiscovery(it) } } catch (_: Exception) { }
    dl = null
    try { lock?.release() } catch (_: Exception) { }
  }

  /** Resolve found services one at a time; NsdManager rejects concurrent resolves. */
  private fun resolveNext() {
    // One resolve is in flight at a time: every callback clears the flag and pulls the next entry,
    // so the queue drains in order.
    if (resolving) return
    val info = resolveQueue.removeFirstOrNull() ?: return
    resolving = true
    nsd?.resolveService(info, object : NsdManager.ResolveListener {
      override fun onResolveFailed(i: NsdServiceInfo?, e: Int) { runOnUiThread { resolving = false; resolveNext() } }
      override fun onServiceResolved(r: NsdServiceInfo?) {
        runOnUiThread {
          resolving = false
          val res = r ?: run { resolveNext(); return@runOnUiThread }
          val a = res.host
          // Only IPv4 hosts get a button; IPv6 or missing hosts are skipped silently.
          if (a is Inet4Address) addFound(res.serviceName, a.hostAddress ?: "", res.port)
          resolveNext()
        }
      }
    })
  }

  private fun addFound(name: String, host: String, port: Int) {
    // The key leaves out the service name, so the same host and port announced twice gets one
    // button.
    if (host.isEmpty() || !seen.add("$host:$port")) return
    status.text = "TVs found on this Wi-Fi:"
    // Tapping a button still probes the TV through tryConnect instead of trusting the mDNS answer.
    found.addView(button("📺  $name\n$host", true) { tryConnect("$host:$port", silent = false) })
  }
}
