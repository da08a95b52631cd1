/*
 * The launcher: shows the app's page in a WebView with AdhanBridge as its JavaScript interface, so
 * the page can schedule, cancel and test the adhan and read the permission state.
 */
package com.jalnevik.app

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class MainActivity : Activity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(AdhanBridge(this), "AdhanBridge")
        web.loadUrl("file:///android_asset/index.html")
        setContentView(web)
    }
}
