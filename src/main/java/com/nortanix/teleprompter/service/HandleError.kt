/*
 * Prints the failure and ends both the refresh and the load-more indicators.
 */
package com.nortanix.teleprompter.service

/**
 * 处理请求错误
 */
internal fun FloatService.handleError(e: Throwable) {
    e.printStackTrace()
    rl_refreshlayout.finishRefresh()
    rl_refreshlayout.finishLoadMore()
}
