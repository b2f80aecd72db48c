/*
 * Fetches the service's page list once as a flow passed through common(), hands each result to
 * handlePage and suspends until the flow ends.
 */
package com.nortanix.teleprompter.service

import com.nortanix.teleprompter.utils.http.common
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/**
 * 请求网络数据
 */
suspend fun FloatService.requestDataTask() {
    // Failures in the request or in handlePage reach handleError rather than the caller.
    pagerFlow().common()
        .onEach {
            handlePage(it)
        }
        .catch { handleError(it) }
        .collect()
}
