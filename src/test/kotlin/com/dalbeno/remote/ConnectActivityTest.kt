/*
 * Drives ConnectActivity under Robolectric against a local TV server on a free port, over the ways
 * an address arrives here: typed into the single text field, returned by the QR reader, passed as
 * the EXTRA_QR extra, carried in a join link with Wi-Fi details, or found by service discovery.
 * Each success path ends in assertConnected, which waits for the screen to finish with RESULT_OK
 * and checks the address saved as "host" in the "remote" preferences. The rules test reaches
 * parse, parseWifi and fromInvite by name through call, so renaming them breaks it.
 */
package com.dalbeno.remote

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.provider.Settings
import android.widget.EditText
import com.journeyapps.barcodescanner.CaptureActivity
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import tv.TvStandIn

@RunWith(RobolectricTestRunner::class)
class ConnectActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port; tvAt reads it back on each use because tv is
     * replaced before every test.
     */
    private lateinit var tv: TvStandIn
    private val tvAt get() = "127.0.0.1:${tv.port()}"

    @Before fun tv() { tv = TvStandIn(0, 60_000) }
    @After fun stop() { tv.stop() }

    /**
     * EXTRA_QR is added only when qr is given, so open() with no argument starts the screen with
     * no code; setup() runs it through create, start and resume.
     */
    private fun open(qr: String? = null) = Robolectric.buildActivity(ConnectActivity::class.java,
        Intent(app, ConnectActivity::class.java).apply { qr?.let { putExtra(ConnectActivity.EXTRA_QR, it) } }).setup().get()

    private fun assertConnected(a: Activity, host: String = tvAt) {
        // Polled, not asserted at once, because the screen only closes after the address has been
        // tried, as the unreachable case below also shows.
        waitFor("the screen to close") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(host, app.getSharedPreferences("remote", Context.MODE_PRIVATE).getString("host", ""))
    }

    /** Opens the QR reader from the Scan button; the camera gives no frames, so [text] comes back as the reader's result. */
    private fun scanned(a: Activity, text: String?) {
        a.tap("Scan the QR code")
        val scan = shadowOf(a).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component?.className)
        // The reader is built only to check its prompt; with no camera frames, its result is
        // supplied below by receiveResult.
        val reader = Robolectric.buildActivity(CaptureActivity::class.java, scan.intent).setup().get()
        assertTrue(reader.texts().contains("Point at the QR code on the TV"))
        // null means the user backed out: RESULT_CANCELED with no data; any text goes back under
        // SCAN_RESULT, the key the reader's result uses.
        shadowOf(a).receiveResult(scan.intent, if (text == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            text?.let { Intent().putExtra("SCAN_RESULT", it) })
    }

    @Test fun typedAddressConnectsFromTheRemoteScreen() {
        // Setting up RemoteActivity starts the picker for a result; that same intent opens
        // ConnectActivity here, as the remote would.
        val remote = Robolectric.buildActivity(RemoteActivity::class.java).setup().get()
        val pick = shadowOf(remote).nextStartedActivityForResult
        val a = Robolectric.buildActivity(ConnectActivity::class.java, pick.intent).setup().get()
        views(a.window.decorView).filterIsInstance<EditText>().single().setText(tvAt)
        a.tap("Connect")
        assertConnected(a)
        // The result carries no data; RESULT_OK alone must make the remote tell its page through
        // qcTvChanged.
        shadowOf(remote).receiveResult(pick.intent, Activity.RESULT_OK, null)
        val web = views(remote.window.decorView).filterIsInstance<android.webkit.WebView>().single()
        assertEquals("window.qcTvChanged&&qcTvChanged()", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test fun emptyAndUnreachableAddressesEachGetTheirMessage() {
        val a = open()
        // An empty field gets its message at once, with no waiting, unlike the unreachable address
        // below.
        a.tap("Connect")
        assertTrue(a.texts().contains("Type the address shown on the TV."))
        // freePort gives a port nothing listens on, so the attempt fails, a message naming the
        // host appears and the screen stays open.
        views(a.window.decorView).filterIsInstance<EditText>().single().setText("127.0.0.1:${freePort()}")
        a.tap("Connect")
        waitFor("the message") { a.texts().any { it.startsWith("No PAX Karaoke TV at 127.0.0.1.") } }
        assertTrue(!a.isFinishing)
    }

    @Test fun qrCodesReachTheTv() {
        // Cancelling the reader must leave the screen open and its texts exactly as before.
        val cancelled = open(); val before = cancelled.texts(); scanned(cancelled, null)
        assertTrue(!cancelled.isFinishing); assertEquals(before, cancelled.texts())
        val join = open(); scanned(join, "http://$tvAt/join#tv=$tvAt"); assertConnected(join)
        // An invite link on another host still connects to its tv= value; its encoded wifi value
        // has only an SSID.
        val invite = open(); scanned(invite, "https://go.tvinvite.example/join#tv=$tvAt&wifi=WIFI%3AS%3AHome%3B%3B"); assertConnected(invite)
        val bare = open(); scanned(bare, tvAt); assertConnected(bare)
        assertConnected(open(qr = tvAt))
        // tv=a/b is not host:port, so the code is refused with a message instead of being tried.
        val other = open(); scanned(other, "http://$tvAt/join#tv=a/b")
        assertTrue(other.texts().contains("That QR code isn't from a PAX Karaoke TV."))
    }

    private fun wifiJoin(sdk: Int, check: (ConnectActivity) -> Unit) {
        // Nothing listens on this port while the Wi-Fi step runs; the TV server started on it
        // afterwards must still be found, which shows the screen keeps polling.
        val port = freePort()
        val old = Build.VERSION.SDK_INT
        // SDK_INT is overwritten by reflection to take each API branch and restored in finally, so
        // later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try {
            // P:p%26w decodes to the password p&w that the API 29 and 28 checks expect.
            val a = open(qr = "http://127.0.0.1:$port/join#tv=127.0.0.1:$port&wifi=WIFI:S:Home;T:WPA;P:p%26w;;")
            waitFor("the join") { a.texts().any { it.contains("“Home”") } }
            check(a)
            val later = TvStandIn(port, 1000)
            try {
                // Any pending Wi-Fi screen is answered with RESULT_CANCELED; the connection still
                // completes, so it doesn't hinge on the user accepting.
                shadowOf(a).nextStartedActivityForResult?.let { shadowOf(a).receiveResult(it.intent, Activity.RESULT_CANCELED, null) }
                assertConnected(a, "127.0.0.1:$port")
            } finally { later.stop() }
        } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", old) }
    }

    @Test fun wifiFromTheQrCodeIsJoinedOnEachApiPathThenTheTvIsPolled() {
        // API 35: one network suggestion goes to the add-networks screen, with the SSID in
        // WifiConfiguration's quoted form.
        wifiJoin(35) { a ->
            val i = shadowOf(a).peekNextStartedActivityForResult().intent
            assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, i.action)
            val s = i.getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, WifiNetworkSuggestion::class.java)!!.single()
            assertEquals("\"Home\"", s.wifiConfiguration.SSID)
        }
        // API 29: the Wi-Fi panel opens and the password is put on the clipboard for the user to
        // paste.
        wifiJoin(29) { a ->
            assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(a).peekNextStartedActivityForResult().intent.action)
            assertEquals("p&w", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        }
        // API 28: no screen opens; the network is added and enabled through WifiManager with the
        // quoted key.
        wifiJoin(28) { a ->
            assertNull(shadowOf(a).peekNextStartedActivityForResult())
            val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION") val net = wm.configuredNetworks.single { it.SSID == "\"Home\"" }
            assertEquals("\"p&w\"", net.preSharedKey)
            assertTrue(shadowOf(wm).isNetworkEnabled(net.networkId))
        }
    }

    @Test fun discoveredTvsGetOneButtonEachAndConnect() {
        val a = open()
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val found = nsd.getDiscoveryListeners("_dalbeno._tcp.")!!.single()
        val info = NsdServiceInfo().apply { serviceName = "Living room"; serviceType = "_dalbeno._tcp." }
        fun resolves() = nsd.getResolveListeners(info)!!
        // The same service is reported twice and must still yield a single button.
        found.onServiceFound(info); found.onServiceFound(info)
        waitFor("a resolve") { resolves().isNotEmpty() }
        val resolved = NsdServiceInfo().apply { serviceName = "Living room"; host = InetAddress.getByName("127.0.0.1"); port = tv.port() }
        resolves().single().onServiceResolved(resolved)
        // The duplicate find brings a second resolve, answered the same way; the count below shows
        // both results end in one button.
        waitFor("the second resolve") { resolves().size == 2 }
        resolves()[1].onServiceResolved(resolved)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, a.texts().count { it.startsWith("📺  Living room") })
        a.tap("📺  Living room")
        assertConnected(a)
    }

    @Test fun rules() {
        val a = open()
        fun parse(s: String) = call(a, "parse", s)
        // A bare host is trimmed and gets port 8080.
        assertEquals("10.0.0.5" to 8080, parse(" 10.0.0.5 "))
        assertEquals("tv.local" to 9000, parse("tv.local:9000"))
        // The tv= fragment wins over the link's own host and port.
        assertEquals("10.0.0.5" to 8081, parse("http://10.0.0.5:8080/join#tv=10.0.0.5:8081&wifi=WIFI:S:x;;"))
        assertNull(parse("http://10.0.0.5:8080/join#tv=evil/10.0.0.6"))
        assertNull(parse(""))
        fun wifi(s: String) = call(a, "parseWifi", s)?.toString()
        // Backslash escapes keep ; and : inside the SSID and the password.
        assertEquals("Wifi(ssid=Home;Net, pass=p:w)", wifi("http://h/join#tv=h&wifi=WIFI:S:Home\\;Net;T:WPA;P:p\\:w;;"))
        // T:nopass empties the password whatever P says, and the path need not be /join.
        assertEquals("Wifi(ssid=Cafe, pass=)", wifi("http://h/#wifi=WIFI:S:Cafe;T:nopass;P:ignored;;"))
        // Without an S: field there is no Wi-Fi at all.
        assertNull(wifi("http://h/join#tv=h&wifi=WIFI:T:WPA;P:pw;;"))
        val invite = call(a, "fromInvite", "https://x.tvinvite.example/join#tv=h:8080&wifi=WIFI%3AS%3AHome%3BP%3Aa%26b%3B%3B") as String
        // fromInvite rebuilds the link on the TV's own host with path /, keeping the wifi value
        // encoded; parseWifi then decodes %26 to &.
        assertEquals("http://h:8080/#wifi=WIFI%3AS%3AHome%3BP%3Aa%26b%3B%3B", invite)
        assertEquals("Wifi(ssid=Home, pass=a&b)", wifi(invite))
    }
}
