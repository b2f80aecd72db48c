/*
 * Builds the login screen and wires its click handlers. The login handler checks that the phone
 * and password fields are filled in, then runs a one-shot flow in a coroutine: it sends the login
 * request, stores the returned user in SP and opens MainActivity as a new task. The other handlers
 * open code login, a help video page and password recovery.
 */
package com.nortanix.teleprompter.ui

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.bean.User
import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.utils.checkNotEmpty
import com.nortanix.teleprompter.utils.http
import com.nortanix.teleprompter.utils.http.common
import com.nortanix.teleprompter.utils.http.loading
import com.nortanix.teleprompter.utils.http.onError
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class LoginActivity : BaseActivity() {
    override fun initActivity() {
        findViewById<TextView>(R.id.titlebar_title).text = "登录"

        //验证码登录
        findViewById<TextView>(R.id.tv_code).setOnClickListener {
            startActivity(Intent(this, CodeLoginActivity::class.java))
        }

        //点击登录
        findViewById<TextView>(R.id.tv_login).setOnClickListener {
            // Each field must pass checkNotEmpty before any request is sent. If either returns
            // false, the click stops here.
            if (!findViewById<EditText>(R.id.et_phone).checkNotEmpty()) return@setOnClickListener
            if (!findViewById<EditText>(R.id.et_password).checkNotEmpty()) return@setOnClickListener
            launch {
                flow {
                    // The text is read inside the flow builder, so the values are taken when
                    // collect starts rather than when the listener is set up.
                    val phone = findViewById<EditText>(R.id.et_phone).text.toString()
                    val password = findViewById<EditText>(R.id.et_password).text.toString()
                    emit(http().userLogin(phone, password))
                }.common().loading(this@LoginActivity).onEach {
                    // A null data payload still stores an empty User. So every successful emission
                    // overwrites SP.user, even one that has no user.
                    SP.user = it.data ?: User("", "")
                    Intent(this@LoginActivity, MainActivity::class.java).apply {
                        // CLEAR_TASK together with NEW_TASK removes this activity and every other
                        // activity in the task. Back from MainActivity therefore cannot return to
                        // login.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    }.run { startActivity(this) }
                }.onError(this@LoginActivity).collect()
            }
        }
        //教程
        findViewById<TextView>(R.id.tv_help).setOnClickListener {
            // These extras give H5Activity a title under INTENT_ID and the help video address
            // under INTENT_EXTRASDATA.
            val bundle = bundleOf(
                "INTENT_ID" to "使用教程",
                "INTENT_EXTRASDATA" to "http://www.teleprompter-host.example/public/help.mp4"
            )
            startActivity(Intent(this, H5Activity::class.java).apply { putExtras(bundle) })
        }

        //忘记密码
        findViewById<TextView>(R.id.tv_forgetpassword).setOnClickListener {
            startActivity(Intent(this, ForgetPasswordActvity::class.java))
        }
    }

    override fun getLayoutId() = R.layout.activity_login

    override fun isDarkBar() = true
}
