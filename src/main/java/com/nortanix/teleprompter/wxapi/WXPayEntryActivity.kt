/*
 * Receives the payment result that the opensdk IWXAPI delivers through this activity's intent.
 * errCode 0 goes to onRespSuccess with the type and error string, any other code goes to
 * onRespError, and then the activity closes.
 */
package com.nortanix.teleprompter.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.nortanix.teleprompter.utils.pay.onRespError
import com.nortanix.teleprompter.utils.pay.onRespSuccess
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付结果回调
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Created lazily with a null app id on the first handleIntent call.
     */
    private val wxApi: IWXAPI by lazy { WXAPIFactory.createWXAPI(this, null) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent)
        wxApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp) {
        if (resp.errCode == 0) {
            // A null errStr is passed on as an empty string.
            onRespSuccess(resp.type, resp.errStr ?: "")
        } else {
            onRespError(resp.type, resp.errCode)
        }
        // The activity sets no content view, so it finishes after either outcome.
        finish()
    }
}
