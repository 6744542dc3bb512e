/*
 * The app's start under Robolectric, which is Android here: it does the host's part only. It
 * creates the launcher activity that the manifest names, runs its lifecycle, follows any screen it
 * opens, and prints what each screen shows. Run it with ./remote.sh start.
 */
package com.dalbeno.remote

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val main = app.packageManager.queryIntentActivities(launch, PackageManager.MATCH_ALL).first().activityInfo.name
        var intent: Intent? = Intent(launch).setClassName(app, main)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            val a = Robolectric.buildActivity(cls, intent).setup().get()
            println("== Screen: ${cls.simpleName}")
            show(a.window.decorView)
            intent = shadowOf(a).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }
        }
    }

    private fun show(v: View) {
        if (v is WebView) println("WebView loads ${shadowOf(v).lastLoadedUrl}")
        if (v is TextView && v.text.isNotEmpty()) println("${v.javaClass.simpleName}: ${v.text}")
        if (v is TextView && v.text.isEmpty() && v.hint != null) println("${v.javaClass.simpleName} (hint): ${v.hint}")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }
}
