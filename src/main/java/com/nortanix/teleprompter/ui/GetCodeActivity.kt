/*
 * Shows a purchase screen where one radio group picks an option and updates the displayed total,
 * and a second group picks the payment channel. Tapping the pay button starts a coroutine that
 * builds a flow. The flow submits an order with the selected amount code, mWhich and the intent's
 * extra data. It then passes the result through common() and hands the returned pay_info to pay(),
 * with errors routed to onError. Both intent extras are read lazily on first use.
 */
package com.nortanix.teleprompter.ui

import android.content.Intent
import android.widget.TextView
import androidx.core.os.bundleOf
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.utils.http
import com.nortanix.teleprompter.utils.http.common
import com.nortanix.teleprompter.utils.http.onError
import com.nortanix.teleprompter.utils.pay.PayType
import com.nortanix.teleprompter.utils.pay.pay
import com.nortanix.teleprompter.utils.toast
import com.nortanix.teleprompter.wedgit.NestedRadioGroup
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class GetCodeActivity : BaseActivity() {

    companion object {
        const val WHICH_BUY = 1
        const val WHICH_RENEW = 2

    }

    /**
     * Sent unchanged as the order's second argument; 0 when the extra is missing.
     */
    val mWhich by lazy { intent.getIntExtra("INTENT_WHICH", 0) }
    /**
     * Shown in tv_phone and sent with the order, where null becomes an empty string.
     */
    val mExData by lazy { intent.getStringExtra("INTENT_EXTRASDATA") }
    override fun getLayoutId(): Int {
        return R.layout.activity_getcode
    }


    override fun initActivity() {

        findViewById<TextView>(R.id.titlebar_title).text = "获取激活码"
        findViewById<TextView>(R.id.tv_phone).text = "接收手机号：" + mExData

        // Only updates the total label; the amount actually submitted is derived separately at
        // click time.
        findViewById<NestedRadioGroup>(R.id.rg_radiogroup).setOnCheckedChangeListener { group, checkedId ->
            val price = when (checkedId) {
                R.id.rb_1 -> "3"
                R.id.rb_2 -> "9"
                R.id.rb_3 -> "36"
                R.id.rb_4 -> "66"
                else -> ""
            }
            findViewById<TextView>(R.id.tv_money).text = "总计：¥$price"
        }

        // The listener is attached first, so if check() notifies it, the total label reflects this
        // default.
        findViewById<NestedRadioGroup>(R.id.rg_radiogroup).check(R.id.rb_4)
        findViewById<NestedRadioGroup>(R.id.rg_pay).check(R.id.rb_pay_2)

        findViewById<TextView>(R.id.tv_pay).setOnClickListener {

            launch {

                flow {

                    // Read from the current selection when the button is tapped; an id not listed
                    // here gives 0.
                    val amount = when (findViewById<NestedRadioGroup>(R.id.rg_radiogroup).checkedRadioButtonId) {
                        R.id.rb_1 -> 1
                        R.id.rb_2 -> 2
                        R.id.rb_3 -> 6
                        R.id.rb_4 -> 100
                        else -> 0
                    }

                    // Any selection other than rb_pay_1, including none, sends "alipay".
                    emit(http().orderSubmit(amount, mWhich, if (findViewById<NestedRadioGroup>(R.id.rg_pay).checkedRadioButtonId == R.id.rb_pay_1) "wechat" else "alipay", mExData ?: ""))

                }.common().onEach { orderSubmit ->

                    val payInfo = orderSubmit.data?.pay_info
                    // The pay type is chosen by reading rg_pay again, and a missing pay_info is
                    // passed as an empty string.
                    pay(
                        if (findViewById<NestedRadioGroup>(R.id.rg_pay).checkedRadioButtonId == R.id.rb_pay_1) PayType.WXPAY else PayType.ALIPAY,
                        payInfo ?: ""
                    ) {
                        // Runs only on the success callback, and closes this screen after the
                        // toast.
                        toast("支付成功")
                        finish()
                    }

                }.onError(this@GetCodeActivity).collect()
            }

        }

        findViewById<TextView>(R.id.tv_private).setOnClickListener {

            // No INTENT_ID is passed, so H5Activity takes its title from the loaded page.
            val bundle = bundleOf("INTENT_EXTRASDATA" to "https://www.app-site.example/public/privacy.html")
            startActivity(
                Intent(
                    this,
                    H5Activity::class.java
                ).putExtras(bundle)
            )

        }

    }

}
