/*
 * Shows the about screen: initActivity fills the title bar and the version label from views in
 * activity_aboutus. Tapping the privacy row opens H5Activity with the privacy policy address as an
 * intent extra.
 */
package com.nortanix.teleprompter.ui

import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.utils.getVersionName

class AboutUsActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_aboutus
    }

    override fun initActivity() {
        findViewById<TextView>(R.id.titlebar_title).text = "关于我们"
        // getVersionName is called once, when the screen is set up, so the label is not refreshed
        // later.
        findViewById<TextView>(R.id.tv_version).text = getVersionName()
        findViewById<FrameLayout>(R.id.ll_private).setOnClickListener {
            // Open the privacy policy page in the in-app web view
            val bundle = bundleOf("INTENT_EXTRASDATA" to "https://app.example/public/privacy.html")
            val intent = Intent(this, H5Activity::class.java)
            // putExtras copies the bundle's entries into the intent, so the address is read back
            // under the key INTENT_EXTRASDATA.
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }
}
