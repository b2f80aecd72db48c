/*
 * Runs an Alipay or WeChat Pay checkout from a BaseActivity and reports success to the caller.
 * Alipay returns a result map that pay() checks directly. WeChat replies later through
 * onRespSuccess, so pay() first stores its success callback in the shared onPaySuccess. The SDK
 * calls run on Dispatchers.IO.
 */
package com.nortanix.teleprompter.utils.pay

import android.content.Context
import com.alipay.sdk.app.PayTask
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.bean.WechatPayBean
import com.nortanix.teleprompter.utils.moshi
import com.nortanix.teleprompter.utils.toast
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// wx登录和分享回调
var onPaySuccess: ((Int, String) -> Unit)? = null

/**
 * Turns the server's order JSON into a PayReq for the WeChat app, and only shows a toast on the UI
 * thread if WeChat is not installed. JSON that does not parse leaves every field null.
 */
suspend fun BaseActivity.payByWechat(orderInfo: String) {
    withContext(Dispatchers.IO) {
        val wxApi = WXAPIFactory.createWXAPI(this@payByWechat, null)
        wxApi.registerApp("WECHAT_APP_ID")
        if (!wxApi.isWXAppInstalled) {
            runOnUiThread { toast("请先安装微信客户端") }
            return@withContext
        }
        val wechatBean = moshi().adapter(WechatPayBean::class.java).fromJson(orderInfo)
        val req = PayReq()
        req.appId = wechatBean?.appid
        req.partnerId = wechatBean?.partnerid
        req.prepayId = wechatBean?.prepayid
        req.packageValue = wechatBean?.packageValue
        req.nonceStr = wechatBean?.noncestr

        req.timeStamp = wechatBean?.timestamp
        req.sign = wechatBean?.sign
        wxApi.sendReq(req)
    }
}


/**
 * Responses of type 1, 2 and 5 all pass code 0 to onPaySuccess, and other types are ignored.
 */
fun Context.onRespSuccess(type: Int, msg: String) {
    when (type) {
        1 -> onPaySuccess?.invoke(0, msg) // 登录成功回调
        2 -> onPaySuccess?.invoke(0, msg) // 分享成功回调
        5 -> onPaySuccess?.invoke(0, msg) // 支付成功回调
    }
}

/**
 * For type 5, code -1 shows a failure toast and -2 a cancel toast, while other codes show nothing.
 */
fun Context.onRespError(type: Int, code: Int) {
    when (type) {
        1 -> {
            if (code != 0) {
                toast("获取授权码错误")
            }
        }
        2 -> toast("分享失败")
        5 -> {
            if (code == -1) {
                toast("支付失败")
            }
            if (code == -2) {
                toast("支付取消")
            }
        }
    }
}


// ====支付宝
suspend fun BaseActivity.payByAli(orderInfo: String): Map<String, String> {
    return withContext(Dispatchers.IO) {
        val alipay = PayTask(this@payByAli)
        alipay.payV2(orderInfo, true)
    }
}

fun BaseActivity.pay(type: PayType, orderInfo: String, onSuccess: () -> Unit) {
    when (type) {
        is PayType.ALIPAY -> {
            launch {
                // Only resultStatus "9000" counts as paid, and any other status shows the failure
                // toast.
                val result = this@pay.payByAli(orderInfo).takeIf { it["resultStatus"] == "9000" }
                if (result != null) {
                    onSuccess.invoke()
                    if(result == null){
                        toast("支付失败")
                    }
                } else {
                    toast("支付失败")
                }
            }
        }
        is PayType.WXPAY -> {
            launch {
                // This replaces any earlier callback, so only the latest WeChat payment runs
                // onSuccess, and the callback stays set after it fires.
                onPaySuccess = { _, _ ->
                    onSuccess.invoke()
                }
                this@pay.payByWechat(orderInfo)
            }
        }
    }
}
