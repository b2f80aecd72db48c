/*
 * Closed set of payment channels that pay() switches on: Alipay or WeChat Pay.
 */
package com.nortanix.teleprompter.utils.pay

sealed class PayType {
    object ALIPAY : PayType()
    object WXPAY : PayType()
}
