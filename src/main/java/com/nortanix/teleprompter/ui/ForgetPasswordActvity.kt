/*
 * Shows the forgotten-password screen: it supplies its layout, sets the title bar text and returns
 * true from isDarkBar, with no other behaviour.
 */
package com.nortanix.teleprompter.ui

import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity
import kotlinx.android.synthetic.main.activity_forgetpassword.*

class ForgetPasswordActvity : BaseActivity(){

    override fun getLayoutId(): Int {
        return R.layout.activity_forgetpassword
    }

    override fun initActivity() {
        titlebar_title.text="忘记密码"
    }

    override fun isDarkBar(): Boolean {
        return true
    }
}
