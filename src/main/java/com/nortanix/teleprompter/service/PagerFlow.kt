/*
 * Builds a cold flow that emits a single pagerIndex response for the current mPage.
 */
package com.nortanix.teleprompter.service

import com.nortanix.teleprompter.utils.http
import kotlinx.coroutines.flow.flow

/**
 * 分页的请求闭包体
 */
internal fun FloatService.pagerFlow() = flow {
    emit(http().pagerIndex(null, -1, mPage, 1))
}
