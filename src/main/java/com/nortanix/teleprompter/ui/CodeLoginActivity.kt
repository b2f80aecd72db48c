/*
 * Registers a new account from a phone number, an SMS code and a password that is typed twice.
 * initActivity builds a countdown timer, then sets up two buttons. The get-code button checks the
 * phone number, sends the code request and starts the timer once the request succeeds. The timer
 * locks the phone field and the button until it finishes. The register button checks every field,
 * calls userRegister, stores the returned user in SP and opens MainActivity. The timer field is
 * shared by the click handlers and onDestroy.
 */
package com.nortanix.teleprompter.ui

import android.content.Intent
import android.os.CountDownTimer
import android.widget.TextView
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.bean.User
import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.utils.checkPhone
import com.nortanix.teleprompter.utils.dispose
import com.nortanix.teleprompter.utils.http
import com.nortanix.teleprompter.utils.interval
import com.nortanix.teleprompter.utils.toast
import com.nortanix.teleprompter.utils.http.common
import com.nortanix.teleprompter.utils.http.loading
import com.nortanix.teleprompter.utils.http.onError
import kotlinx.android.synthetic.main.activity_codelogin.*
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class CodeLoginActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_codelogin

    override fun initActivity() {
        findViewById<TextView>(R.id.titlebar_title).text = "免费注册"
        timer = interval(60, {
            et_phone.setEnabled(false)
            tv_getcode.isEnabled = false
            // Shows the tick value divided by 1000, so a value of 42000 appears as "42s".
            tv_getcode.text = "${it / 1000}s"
        }, {
            et_phone.isEnabled = true
            tv_getcode.isEnabled = true
            tv_getcode.text = "获取验证码"
        })

        tv_getcode.setOnClickListener {
            // checkPhone returns an error message, or a blank string when the number is accepted.
            // Only a non-blank message is shown, and it stops the click.
            checkPhone(et_phone.text.toString()).takeIf { it.isNotBlank() }?.let {
                toast(it)
                return@setOnClickListener
            }
            // Sends a request only while the button shows its idle label. During the countdown the
            // label holds seconds, so taps send nothing.
            if (tv_getcode.text.toString() == "获取验证码") {
                launch {
                    flow { emit(http().smsSend(et_phone.text.toString())) }
                        .common().loading(this@CodeLoginActivity)
                        .onEach { timer.start() }.onError(this@CodeLoginActivity).collect()
                }
            }
        }

        tv_login.setOnClickListener {
            if (checkPhone(et_phone.text.toString()).length > 0) {
                toast(checkPhone(et_phone.text.toString())); return@setOnClickListener
            }
            if (et_code.text.isEmpty()) {
                toast("请输入验证码"); return@setOnClickListener
            }
            if (et_password.text.isEmpty()) {
                toast("请输入密码"); return@setOnClickListener
            }
            if (et_passwordagain.text.toString() != et_password.text.toString()) {
                toast("两次密码不一致"); return@setOnClickListener
            }
            launch {
                flow {
                    emit(http().userRegister(et_phone.text.toString(), et_password.text.toString(), et_code.text.toString()))
                }.common().loading(this@CodeLoginActivity)
                    .onEach {
                        // A response with null data stores an empty User instead.
                        SP.user = it.data ?: User("", "")
                        startActivity(Intent(this@CodeLoginActivity, MainActivity::class.java).apply {
                            // Clearing the task together with NEW_TASK removes this screen from
                            // the back stack, so Back from MainActivity does not return here.
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        })
                    }.onError(this@CodeLoginActivity).collect()
            }

        }
    }

    /**
     * Set in initActivity. It must be assigned before onDestroy reads it, or the lateinit access
     * throws.
     */
    lateinit var timer: CountDownTimer
    override fun onDestroy() {
        super.onDestroy()
        timer.dispose()
    }
}
