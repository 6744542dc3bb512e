/*
 * Robolectric tests drive RemoteActivity through its single WebView. They check the loaded page,
 * when the connect screen opens, how requests are split between app assets, the network and other
 * apps, and what the QCApp bridge answers and starts. Bridge calls are followed by idling the main
 * looper before their effects are asserted. lastJs reads back the last script the WebView
 * evaluated. Each test builds a fresh activity with start(), and preferences written beforehand
 * decide whether a TV is already remembered.
 */
package com.dalbeno.remote

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun start() = Robolectric.buildActivity(RemoteActivity::class.java).setup().get()
    /**
     * The window's view tree must hold exactly one WebView; single() throws otherwise.
     */
    private val Activity.web get() = views(window.decorView).filterIsInstance<WebView>().single()
    private val Activity.lastJs get() = shadowOf(web).lastEvaluatedJavascript
    /**
     * A main-frame GET with no headers, passed to the client's intercept and override methods.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = true; override fun isRedirect() = false
        override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun firstRunLoadsThePageAndOpensTheConnectScreen() {
        val a = start()
        assertEquals(PAGE, shadowOf(a.web).lastLoadedUrl)
        assertTrue(shadowOf(a.web).getJavascriptInterface("QCApp") is AppBridge)
        assertEquals(ConnectActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun aRememberedTvOpensNoConnectScreen() {
        // commit writes synchronously, so the host is stored before start() builds the activity.
        app.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putString("host", "10.0.0.9:8080").commit()
        assertNull(shadowOf(start()).nextStartedActivity)
    }

    @Test fun thePageIsServedFromTheAppsAssetsAndOutsideLinksGoToOtherApps() {
        val a = start()
        val client = shadowOf(a.web).webViewClient
        // The asset URL is answered locally, and its body must equal remote.html byte for byte,
        // read relative to the module's working directory.
        val page = client.shouldInterceptRequest(a.web, request(PAGE))!!
        assertArrayEquals(File("src/main/assets/web/remote.html").readBytes(), page.data.readBytes())
        // Null for the TV's address leaves the WebView to fetch it over the network.
        assertNull(client.shouldInterceptRequest(a.web, request("http://10.0.0.9:8080/api/info")))
        assertFalse(client.shouldOverrideUrlLoading(a.web, request(PAGE)))
        // Cleared so the next check sees only the intent started by the outside link.
        shadowOf(a).clearNextStartedActivities()
        // true means the WebView does not load the link; a VIEW intent is started for it instead.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://example.org/help")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun qcAppReachesTheActivityAndPhoneMedia() {
        val a = start()
        shadowOf(a).clearNextStartedActivities()
        val qc = shadowOf(a.web).getJavascriptInterface("QCApp") as AppBridge
        // No host is remembered in this test, so the address is empty.
        assertEquals("", qc.tvAddress())
        qc.pickTv(); shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(ConnectActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        // Without media permissions the phone list asks for them, and with no USB volume it
        // reports attached false.
        assertEquals("{\"needPermission\":true}", qc.phoneMedia())
        assertEquals("{\"attached\":false}", qc.usbMedia())
        qc.askMediaAccess(); shadowOf(android.os.Looper.getMainLooper()).idle()
        // The request must hold exactly PhoneMedia.permissions(), in the same order.
        assertEquals(PhoneMedia.permissions().toList(), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        qc.askFolderAccess(); shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(a).nextStartedActivityForResult.intent.action)
        qc.askUsbAccess(); shadowOf(android.os.Looper.getMainLooper()).idle()
        // USB access ends in the page's qcUsb hook, guarded so a page without it is skipped.
        assertEquals("window.qcUsb&&qcUsb()", a.lastJs)
        // For an id with no lyrics, reading gives an empty string and saving answers with the
        // error missing.
        assertEquals("", qc.lyrics("a0_1"))
        assertEquals("{\"error\":\"missing\"}", qc.saveLyrics("a0_1", "la la"))
    }

    @Test fun aFolderPickEndsInQcPhoneMediaGrantedOrNot() {
        val a = start()
        shadowOf(a).clearNextStartedActivities()
        // Called on the activity directly rather than through the bridge.
        a.askFolderAccess(); shadowOf(android.os.Looper.getMainLooper()).idle()
        val pick = shadowOf(a).nextStartedActivityForResult
        // A cancelled pick still ends in the qcPhoneMedia hook.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertEquals("window.qcPhoneMedia&&qcPhoneMedia()", a.lastJs)
        // Evaluating an empty script resets lastJs, so the next check proves the OK result calls
        // the hook again rather than reading the old value.
        a.js(""); shadowOf(android.os.Looper.getMainLooper()).idle()
        // A tree on primary storage for PKR_Media, its colon encoded as %3A.
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APKR_Media")
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals("window.qcPhoneMedia&&qcPhoneMedia()", a.lastJs)
        // A granted pick is kept as the tree URI's string under pkrTree in the data preferences.
        assertEquals(tree.toString(), app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("pkrTree", null))
    }

    @Test fun aRefusedMicrophoneCallsQcMicDeniedAndRecordsNothing() {
        val a = start()
        val qc = shadowOf(a.web).getJavascriptInterface("QCApp") as AppBridge
        qc.startTake()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // Delivers a microphone denial by calling the result callback directly.
        a.onRequestPermissionsResult(7, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("window.qcMicDenied&&qcMicDenied()", a.lastJs)
        // With nothing recorded, stopTake reports zero seconds.
        assertEquals(0.0, qc.stopTake(), 0.0)
    }

    @Test fun backTwiceWithinTwoSecondsExits() {
        val a = start()
        // The first press leaves the activity open; the second, straight after, finishes it.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertFalse(a.isFinishing)
        @Suppress("DEPRECATION") a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    /**
     * The asset loader's host serving web/remote.html; the app=android query is part of the URL
     * compared in the first test.
     */
    companion object { const val PAGE = "https://appassets.androidplatform.net/assets/web/remote.html?app=android" }
}
