/*
 * Wraps a single nullable pay_info string returned for an order.
 */
package com.nortanix.teleprompter.bean

data class OrderSubmit(
    val pay_info: String?
)
