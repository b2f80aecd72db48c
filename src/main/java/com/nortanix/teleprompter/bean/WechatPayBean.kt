package com.nortanix.teleprompter.bean

import com.squareup.moshi.Json

/**
 * 微信支付信息实体类
 */
data class WechatPayBean (
    val appid: String?,
    val partnerid: String?,
    val prepayid: String?,
    val timestamp: String?,
    val noncestr: String?,
    @Json(name = "package") val packageValue: String?,
    val sign: String?
)
