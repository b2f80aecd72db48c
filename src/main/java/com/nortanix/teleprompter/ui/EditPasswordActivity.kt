/*
 * Lets the user change their password. When the confirm button is tapped, the old and new password
 * fields must pass checkNotEmpty, and the confirmation must match the new password. A single-value
 * flow then calls userResetpwd and passes through common, loading and onError from the http
 * utilities. On success the activity shows a toast and closes itself.
 */
package com.nortanix.teleprompter.ui

import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.utils.checkNotEmpty
import com.nortanix.teleprompter.utils.http
import com.nortanix.teleprompter.utils.toast
import com.nortanix.teleprompter.utils.http.common
import com.nortanix.teleprompter.utils.http.loading
import com.nortanix.teleprompter.utils.http.onError
import kotlinx.android.synthetic.main.activity_editpassword.*
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class EditPasswordActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_editpassword
    }

    override fun initActivity() {

        titlebar_title.text = "修改密码"

        tv_ok.setOnClickListener {
            if (et_passwordbefore.checkNotEmpty()){
                if (et_password.checkNotEmpty()){
                    // Compares the confirmation with the new password as plain strings; on a
                    // mismatch a toast is shown and the listener returns before any request is
                    // made.
                    if(et_passwordagain.text.toString() != et_password.text.toString()){
                        toast("两次密码不一致")
                        return@setOnClickListener
                    }

                    launch {
                        // The flow is cold, so the request runs only when collect is called. The
                        // new password is passed first and the old one second. If userResetpwd
                        // throws, onEach is skipped and finish is not reached.
                        flow {
                            emit(
                                http().userResetpwd(
                                    et_password.text.toString(),
                                    et_passwordbefore.text.toString()
                                )
                            )
                        }
                            .common()
                            .loading(this@EditPasswordActivity)
                            .onEach {
                                toast("修改成功")
                                finish()
                            }
                            .onError(this@EditPasswordActivity)
                            .collect()
                    }
                }
            }
        }

    }


}
