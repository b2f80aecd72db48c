/*
 * Generic response wrapper with a code, a message, a time and a typed payload.
 */
package com.nortanix.teleprompter.bean

data class BaseBean<T>(
    var code: Int?,
    var msg: String?,
    var time: String?,
    var data: T?
)
