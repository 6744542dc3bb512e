/*
 * Hosts the bundled web remote in a full-screen WebView and connects it to native features.
 * WebViewAssetLoader serves the page's files from the app's assets under the appassets host. The
 * page reaches native code through the bridge object registered as QCApp. Requests for a TV, a
 * folder, a USB tree or a permission end in onActivityResult or onRequestPermissionsResult. Those
 * report back by calling optional global functions on the page through js. The chosen TV host is
 * kept in the preferences file remote, which ShareService also reads.
 */
package com.dalbeno.remote

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.webkit.WebViewAssetLoader

class RemoteActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var bridge: AppBridge
    /**
     * Holds at most one action waiting for the microphone answer; a second withMic call before the
     * answer replaces it.
     */
    private var pendingMic: (() -> Unit)? = null
    /**
     * Time in milliseconds of the last back press that showed the exit warning; 0 means none yet.
     */
    private var lastBack = 0L

    /**
     * Empty until a TV has been chosen, and onCreate uses that to open the picker on first run.
     */
    fun tvAddress(): String =
        getSharedPreferences("remote", MODE_PRIVATE).getString("host", "") ?: ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.parseColor("#24124a")
        window.navigationBarColor = Color.parseColor("#160f2b")

        // Serve the bundled app from https://appassets.androidplatform.net/assets/...
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        web = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#0f0b1d"))
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = false
            }
        }
        bridge = AppBridge(this)
        web.addJavascriptInterface(bridge, "QCApp")
        web.webViewClient = object : WebViewClient() {
            // Every request is offered to the asset loader. It answers only appassets URLs under
            // /assets/ and returns null for others, so the WebView loads those normally.
            override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? =
                loader.shouldInterceptRequest(req.url)

            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // Links on the app host stay in the WebView. Any other URL is handed to an outside
                // app through ACTION_VIEW, and returning true keeps the WebView from going there
                // even when no app can open it.
                if (u.host == "appassets.androidplatform.net") return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, u))
                } catch (e: Exception) {
                }
                return true
            }
        }
        setContentView(web)
        web.loadUrl("https://appassets.androidplatform.net/assets/web/remote.html?app=android")

        // First run -> choose the TV this app controls.
        if (tvAddress().isEmpty() && savedInstanceState == null) {
            pickTv()
        }
    }

    fun pickTv() {
        startActivityForResult(Intent(this, ConnectActivity::class.java), REQ_TV)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick notifies the page; a cancelled picker leaves it as it was.
        if (requestCode == REQ_TV && resultCode == RESULT_OK) {
            // TV selected -> let the page know.
            js("window.qcTvChanged&&qcTvChanged()")
        }
        if (requestCode == REQ_FOLDER) {
            val uri = data?.data?.takeIf { resultCode == RESULT_OK }
            if (uri != null) PhoneMedia.savePkrTree(this, uri)
            // The page is told even when the picker was cancelled, so it can refresh either way.
            // The tree is stored only for a granted result.
            js("window.qcPhoneMedia&&qcPhoneMedia()")
        }
        if (requestCode == REQ_USB) {
            val uri = data?.data?.takeIf { resultCode == RESULT_OK }
            if (uri != null) PhoneMedia.saveUsbTree(this, uri)
            js("window.qcUsb&&qcUsb()")
        }
    }

    /** Ensure the microphone permission, then run the action. */
    fun withMic(action: () -> Unit) {
        // runOnUiThread lets this be called from any thread, while the permission check and
        // request run on the UI thread.
        runOnUiThread {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                action()
            } else {
                pendingMic = action
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
            }
        }
    }

    /**
     * Ask for access to the USB drive through the system's access request; a granted tree is
     * saved in onActivityResult. Without an intent the page is told right away.
     */
    fun askUsbAccess() {
        runOnUiThread {
            val intent = PhoneMedia.usbAccessIntent(this)
            if (intent == null) {
                js("window.qcUsb&&qcUsb()")
                return@runOnUiThread
            }
            try {
                startActivityForResult(intent, REQ_USB)
            } catch (e: Exception) {
                js("window.qcUsb&&qcUsb()")
            }
        }
    }

    /** Open the system folder picker so the user can grant access to PKR_Media. */
    fun askFolderAccess() {
        runOnUiThread {
            val intent = PhoneMedia.folderAccessIntent()
            // No page callback is made here when there is no intent or the picker fails to start.
            if (intent == null) return@runOnUiThread
            try {
                startActivityForResult(intent, REQ_FOLDER)
            } catch (e: Exception) {
            }
        }
    }

    /** Ask for the media permissions, or tell the page right away if they are already granted. */
    fun askMediaAccess() {
        runOnUiThread {
            if (PhoneMedia.hasPermission(this)) {
                js("window.qcPhoneMedia&&qcPhoneMedia()")
            } else {
                requestPermissions(PhoneMedia.permissions(), REQ_MEDIA)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_MEDIA) {
            // Let the page refresh its phone media list.
            js("window.qcPhoneMedia&&qcPhoneMedia()")
            return
        }
        if (requestCode != REQ_MIC) return
        val action = pendingMic
        pendingMic = null
        // Only the first result is checked because only RECORD_AUDIO was requested. An empty
        // array, as after an interrupted dialog, counts as denied, and the pending action is
        // dropped.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) action?.invoke()
        else js("window.qcMicDenied&&qcMicDenied()")
    }

    /**
     * Does nothing once the activity is finishing or before the WebView exists, so late callbacks
     * from other threads are ignored.
     */
    fun js(code: String) = runOnUiThread { if (!isFinishing && ::web.isInitialized) web.evaluateJavascript(code, null) }

    override fun onPause() {
        super.onPause()
        if (::bridge.isInitialized) {
            // These run every time the activity leaves the foreground, not only on exit.
            bridge.stop()
            bridge.setScanVolume(false)
        }
    }

    /** First back press warns, a second one within two seconds exits. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val now = System.currentTimeMillis()
        // Presses at 10 000 and 11 500 ms exit. A second press at 12 500 ms only warns again and
        // restarts the two-second window.
        if (now - lastBack < 2000) {
            super.onBackPressed()
        } else {
            lastBack = now
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        if (::bridge.isInitialized) bridge.stop()
        // The bridge is stopped before the WebView is destroyed.
        if (::web.isInitialized) web.destroy()
        super.onDestroy()
    }

    companion object {
        private const val REQ_MIC = 7
        private const val REQ_MEDIA = 8
        private const val REQ_USB = 9
        private const val REQ_FOLDER = 10
        private const val REQ_TV = 11
    }
}
