/*
 * Shows a web page whose URL comes from INTENT_EXTRASDATA, with a title bar set from INTENT_ID.
 * When no title is given, the page's own title is shown once the WebView reports it.
 */
package com.nortanix.teleprompter.ui

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity

class H5Activity : BaseActivity() {

    private var mTitle: String? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_h5
    }

    override fun initActivity() {

        // Stays null when the caller passes no INTENT_ID, which enables the page-title fallback
        // below.
        mTitle = intent.getStringExtra("INTENT_ID")
        findViewById<TextView>(R.id.titlebar_title).text = mTitle ?: ""

        findViewById<WebView>(R.id.wv_webview).loadUrl(intent.getStringExtra("INTENT_EXTRASDATA"))

        findViewById<WebView>(R.id.wv_webview).webChromeClient = object : WebChromeClient() {

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // An explicit title always takes precedence over the page's title.
                if (mTitle == null) {
                    findViewById<TextView>(R.id.titlebar_title).text = title
                }
            }

        }

    }

}
