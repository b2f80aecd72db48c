/*
 * Extension functions turn a Retrofit-backed Flow into a request pipeline. common() moves upstream
 * work to the IO dispatcher and throws an ApiException for any body whose code is not 1. onError
 * catches that error or a transport error, shows a toast and may log the user out. loading shows a
 * spinner for the flow's lifetime. Because catch only sees upstream failures, onError must come
 * after common() in the chain to handle its ApiException.
 */
package com.nortanix.teleprompter.utils.http

import androidx.fragment.app.Fragment
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.bean.BaseBean
import com.nortanix.teleprompter.utils.logout
import com.nortanix.teleprompter.utils.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import retrofit2.HttpException

/**
 * 过滤请求结果 抛出异常交给catch处理
 * @receiver Flow<BaseBean<T>>
 * @return Flow<BaseBean<T>>
 */
fun <T> Flow<BaseBean<T>>.common() = flowOn(Dispatchers.IO).onEach {
    // Only code 1 counts as success; a body with code 401, for example, is thrown here and later
    // makes onError log out.
    if (it.code != 1) {
        throw ApiException(it)
    }
}

/**
 * The error is swallowed after a toast and the caller's block, and the flow then completes without
 * emitting.
 */
fun <T> Flow<T>.onError(
    activity: BaseActivity,
    block: () -> Unit = {}
) = run {
    catch { e ->
        when (e) {
            is ApiException -> {
                activity.toast(e.baseBean.msg ?: "数据异常")
                if (e.baseBean.code == 401) {
                    activity.logout()
                }
            }
            is HttpException -> {
                e.printStackTrace()
                // HttpException stands for a non-2xx status; 401 is treated as an expired session
                // and any other status as a network failure.
                if (e.code() == 401) {
                    activity.toast("请重新登录")
                    activity.logout()
                } else {
                    activity.toast("网络异常")
                }
            }
            else -> {
                e.printStackTrace()
                activity.toast("网络异常")
            }
        }
        block()
    }
}

/**
 * Same handling as the activity overload, but logout goes through requireActivity(), which throws
 * if the fragment is detached when the error arrives.
 */
fun <T> Flow<T>.onError(
    fragment: Fragment,
    block: () -> Unit = {}
) = run {
    catch { e ->
        when (e) {
            is ApiException -> {
                fragment.toast(e.baseBean.msg ?: "数据异常")
                if (e.baseBean.code == 401) {
                    fragment.requireActivity().logout()
                }
            }
            is HttpException -> {
                e.printStackTrace()
                if (e.code() == 401) {
                    fragment.toast("请重新登录")
                    fragment.requireActivity().logout()
                } else {
                    fragment.toast("网络异常")
                }
            }
            else -> {
                e.printStackTrace()
                fragment.toast("网络异常")
            }
        }
        block()
    }
}

/**
 * onStart runs before the upstream starts, and onCompletion runs after it ends normally, with an
 * error or by cancellation, so the loading view is dismissed in each case.
 */
fun <T> Flow<T>.loading(activity: BaseActivity) = onStart {
    activity.showLoading()
}.onCompletion {
    activity.dismissLoading()
}

/**
 * The fragment's host activity must be a BaseActivity, or the cast fails.
 */
fun <T> Flow<T>.loading(fragment: Fragment) = onStart {
    (fragment.requireActivity() as BaseActivity).showLoading()
}.onCompletion {
    (fragment.requireActivity() as BaseActivity).dismissLoading()
}
