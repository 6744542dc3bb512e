package com.dalbeno.remote

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    companion object { const val PAGE = "https://appassets.androidplatform.net/assets/web/remote.html?app=android" }

    @Test fun firstRunLoadsThePageAndOpensTheConnectScreen() {
        val a = Robolectric.buildActivity(RemoteActivity::class.java).setup().get()
        val web = a.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(PAGE, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("QCApp") is AppBridge)
        assertEquals(ConnectActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
