// Stand-in for Alipay's SDK (billing, not served). No payment can complete here: payV2 always
// answers unpaid (resultStatus 6001, cancelled by the user), unless a test's own call to
// setResultForTest sets another answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "6001";

    /**
     * Ignores the activity, which the real PayTask uses to open Alipay's payment page.
     */
    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus that the next calls of payV2 answer. */
    public static void setResultForTest(String status) {
        resultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("memo", "6001".equals(resultStatus) ? "用户中途取消" : "");
        result.put("result", "");
        return result;
    }
}
