package com.dalbeno.remote

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout

/** Wraps a screen's view in a container of the given colour, padded clear of the system bars and cutout. */
object SafeArea {
    fun wrap(a: Activity, content: View, color: Int): View = FrameLayout(a).apply {
        setBackgroundColor(color)
        addView(content, FrameLayout.LayoutParams(-1, -1))
        setOnApplyWindowInsetsListener { v, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                val i = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                v.setPadding(i.left, i.top, i.right, i.bottom)
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            }
            insets
        }
    }
}
