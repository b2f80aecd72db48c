/*
 * Puts one page of results into the adapter: page one replaces the list, and any later page is
 * appended.
 */
package com.nortanix.teleprompter.service

import com.nortanix.teleprompter.bean.BaseBean
import com.nortanix.teleprompter.bean.Page
import com.nortanix.teleprompter.bean.PagerIndex

/**
 * 处理请求到的分页数据
 */
internal fun FloatService.handlePage(bean: BaseBean<Page<PagerIndex>>) {
    val data = bean.data
    if (mPage == 1) {
        rl_refreshlayout.finishRefresh()
        mAdapter.setNewInstance(data?.data?.toMutableList())
    } else {
        rl_refreshlayout.finishLoadMore()
        // A missing page body appends an empty list, so load-more still finishes cleanly.
        mAdapter.addData(data?.data?.toMutableList() ?: ArrayList())
    }
}
