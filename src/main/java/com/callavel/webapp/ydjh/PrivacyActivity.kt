/*
 * Shows the privacy agreement page in a WebView loaded from a fixed remote address, and closes
 * when the close label is tapped.
 */
package com.callavel.webapp.ydjh

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.widget.TextView

class PrivacyActivity : AppCompatActivity() {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_privacy)
        val webView = findViewById<WebView>(R.id.web_privacy)
        webView.loadUrl("https://www.vendor.example/agreement/privacy.html")
        val tvClose = findViewById<TextView>(R.id.tvClose)
        tvClose.setOnClickListener(object : View.OnClickListener {
            // finish() removes only this activity, so the screen that opened it reappears
            // unchanged.
            override fun onClick(v: View) {
                finish()
            }
        })
    }
}
