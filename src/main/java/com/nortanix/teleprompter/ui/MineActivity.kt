/*
 * Shows the signed-in user's profile and routes taps to related screens. On every resume it
 * fetches user info, stores it in SP.userInfo, and only then redraws the views from that stored
 * copy. The drawing code therefore depends on the fetch having written SP.userInfo first. Renewing
 * with a typed code triggers the same fetch again, so the shown VIP time updates without leaving
 * the page.
 */
package com.nortanix.teleprompter.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.bean.UserInfo
import com.nortanix.teleprompter.utils.http
import com.nortanix.teleprompter.utils.logout
import com.nortanix.teleprompter.utils.toast
import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.utils.http.common
import com.nortanix.teleprompter.utils.http.loading
import com.nortanix.teleprompter.utils.http.onError
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

/**
 * 个人中心页面
 */
class MineActivity : BaseActivity(){
    override fun getLayoutId() = R.layout.activity_mine

    override fun initActivity() {

    }

    override fun onResume() {
        // Reloading on each resume also refreshes the page after returning from a renewal or
        // password screen.
        super.onResume()

        requestData()
    }

    private fun initUI(){
        // Reads the cached copy rather than the network result, so it must run after SP.userInfo
        // is assigned.
        SP.userInfo.apply {
            findViewById<TextView>(R.id.tv_username).text = this.username
            findViewById<TextView>(R.id.tv_time).text = "VIP："+this.expire_time
            // Comparing with true makes a null allow_renew count as false, which hides the renewal
            // views.
            findViewById<TextView>(R.id.tv_time).visibility = if (this.allow_renew == true) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.ll_renewcode).visibility = if (this.allow_renew == true) View.VISIBLE else View.GONE
            // Written in inverted form but gives the same result as the two lines above.
            findViewById<LinearLayout>(R.id.ll_renewcodebycode).visibility = if (this.allow_renew != true) View.GONE else View.VISIBLE
        }
    }

    /**
     * 请求数据
     */
    private fun requestData() {
        launch {
            // The flow is cold, so the request is only sent once collect is called at the end of
            // the chain.
            flow{
                emit(http().userUserInfo())
            }   .common()
                .loading(this@MineActivity)
                .onEach {
                    // A null data payload is replaced by a default UserInfo, so SP.userInfo is
                    // never assigned null here.
                    SP.userInfo = it.data ?: UserInfo("","",false,false)
                    initUI()
                }
                .onError(this@MineActivity)
                .collect()
        }
    }

    fun onClick(v: View) {
        when(v.id){
            R.id.ll_contactus -> startActivity(Intent(this,ContactUsActivity::class.java))
            R.id.ll_editpassword -> startActivity(Intent(this,EditPasswordActivity::class.java))
            R.id.ll_logout -> {
                AlertDialog.Builder(this).setTitle("温馨提示").setMessage("是否退出登录？")
                        .setPositiveButton("确定"){_,_ ->
                            logout()
                        }
                        .setNegativeButton("取消",null)
                        .create().show()
            }
            R.id.ll_renewcode -> startActivity(Intent(this,GetCodeActivity::class.java).apply {
                // The renewal screen receives the WHICH_RENEW mode and the cached username as
                // extras.
                putExtras(bundleOf("INTENT_WHICH" to GetCodeActivity.WHICH_RENEW, "INTENT_EXTRASDATA" to SP.userInfo.username))
            })
            R.id.ll_renewcodebycode -> {
                // The EditText is created per dialog, and its text is read only when the confirm
                // button is pressed.
                val editText = EditText(this)
                AlertDialog.Builder(this).setTitle("请输入激活码").setView(editText)
                        .setPositiveButton("确定"){_,_ ->
                            launch {
                                flow{
                                    // The typed code is sent as entered, with no trimming or empty
                                    // check before the request.
                                    emit(http().userUseCodeRenewal(editText.text.toString()))
                                }   .common()
                                        .loading(this@MineActivity)
                                        .onEach {
                                            toast("续费成功")
                                            // Fetches user info again so the renewed expiry time
                                            // is saved and shown.
                                            requestData()
                                        }
                                        .onError(this@MineActivity)
                                        .collect()
                            }
                        }
                        .setNegativeButton("取消",null)
                        .show()
            }
            R.id.ll_help -> startActivity(Intent(this,H5Activity::class.java).apply { putExtras(bundleOf("INTENT_ID" to "使用教程","INTENT_EXTRASDATA" to "http://www.prompter.example/public/help.mp4")) })
            R.id.ll_partner -> startActivity(Intent(this,H5Activity::class.java).apply { putExtras(bundleOf("INTENT_ID" to "商务合作","INTENT_EXTRASDATA" to "http://partner.prompter.example/index/index?id=2")) })
            R.id.ll_aboutus -> startActivity(Intent(this,AboutUsActivity::class.java))
        }
    }
}
