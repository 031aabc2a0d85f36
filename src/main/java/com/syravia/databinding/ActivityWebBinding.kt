/*
 * Inflates the web screen's layout with no parent and exposes its SwipeRefreshLayout root and
 * WebView; only inflate can build one.
 */
package com.syravia.databinding

import android.view.LayoutInflater
import android.webkit.WebView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.syravia.R

/** The view binding of res/layout/activity_web.xml that Android's build would generate. */
class ActivityWebBinding private constructor(val root: SwipeRefreshLayout, val webView: WebView) {

    val swipeContainer: SwipeRefreshLayout = root

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityWebBinding {
            val root = inflater.inflate(R.layout.activity_web, null, false) as SwipeRefreshLayout
            // The !! throws at once if the layout has no view with this id.
            return ActivityWebBinding(root, root.findViewById<WebView>(R.id.webView)!!)
        }
    }
}
