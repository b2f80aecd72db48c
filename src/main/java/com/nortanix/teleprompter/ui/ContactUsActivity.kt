/*
 * Lets the user send feedback text. The title bar's right icon acts as the submit button. Its
 * click checks the input field and only then calls request. request runs a one-shot flow on the
 * activity's coroutine scope that posts the text through http().feedbackAdd. It then shows a
 * thank-you toast and closes the screen.
 */
package com.nortanix.teleprompter.ui

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.utils.checkNotEmpty
import com.nortanix.teleprompter.utils.toast
import com.nortanix.teleprompter.utils.http.common
import com.nortanix.teleprompter.utils.http.loading
import com.nortanix.teleprompter.utils.http.onError
import com.nortanix.teleprompter.utils.http
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

class ContactUsActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_contactus
    }

    override fun initActivity() {
        findViewById<TextView>(R.id.titlebar_title).text = "联系我们"
        // The same right icon is both shown and given the submit action here.
        findViewById<ImageView>(R.id.titlebar_right).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.titlebar_right).setOnClickListener {
            val et_content = findViewById<EditText>(R.id.et_content)
            // request runs only when checkNotEmpty on the input returns true.
            if (et_content.checkNotEmpty()) {
                request()
            }
        }
    }

    private fun request() {
        // launch is called without a receiver, so BaseActivity has to provide a coroutine scope.
        launch {
            flow {
                // The text is read inside the flow block, so it is taken when the flow is
                // collected, after the click.
                val et_content = findViewById<EditText>(R.id.et_content)
                emit(http().feedbackAdd(et_content.text.toString()))
            }.common().loading(this@ContactUsActivity).onEach {
                toast("感谢您的反馈")
                finish()
            }.onError(this@ContactUsActivity).collect()
        }
    }
}
