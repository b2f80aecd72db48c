/*
 * Exception carrying a BaseBean response of any payload type.
 */
package com.nortanix.teleprompter.utils.http

import com.nortanix.teleprompter.bean.BaseBean

class ApiException(val baseBean: BaseBean<*>) : Exception()
