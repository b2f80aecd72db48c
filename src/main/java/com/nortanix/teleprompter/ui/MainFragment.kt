/*
 * Lists the user's texts and folders page by page, either as the main list or, through
 * getSearchInstance, as a search page. The search page loads nothing until requestData is first
 * called with a title. requestData stores the title and runs a flow on the fragment's MainScope;
 * page 1 replaces the list, later pages append, and last_page decides whether load-more ends.
 * Tapping a folder (type 2) sets parentId and reloads, tv_back returns to the top level, other
 * items start the float service, and a long press offers edit or delete.
 */
package com.nortanix.teleprompter.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.bean.PagerIndex
import com.nortanix.teleprompter.utils.INTENT_ID
import com.nortanix.teleprompter.utils.INTENT_WHICH
import com.nortanix.teleprompter.utils.http
import com.nortanix.teleprompter.utils.listAdapter
import com.nortanix.teleprompter.utils.navigation
import com.nortanix.teleprompter.utils.startFloatService
import com.nortanix.teleprompter.utils.toast
import com.nortanix.teleprompter.utils.http.common
import com.nortanix.teleprompter.utils.http.loading
import com.nortanix.teleprompter.utils.http.onError
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class MainFragment : Fragment(), CoroutineScope by MainScope() {

    companion object {
        fun getInstance() = MainFragment()

        fun getSearchInstance() = MainFragment().apply {
            arguments = bundleOf("isSearch" to true)
        }
    }

    /**
     * 当前打开的文件夹id，null为顶层
     */
    var parentId: Int? = null

    /**
     * The page the server last reported; load-more asks for mPage + 1.
     */
    private var mPage = 1

    /**
     * The last title passed to requestData, reused by refresh, load-more, folder changes, deletes
     * and onResume; null means no title filter.
     */
    private var mTitle: String? = null

    /**
     * Arguments are read on first use; missing arguments or a missing key count as the main list.
     */
    private val isSearch by lazy { arguments?.getBoolean("isSearch", false) ?: false }

    private val mAdapter = listAdapter()

    /**
     * Both views are assigned in onViewCreated, and requestData's onCompletion calls
     * finishRefresh, so requestData must not run before the view exists.
     */
    private lateinit var rl_refreshlayout: SmartRefreshLayout

    private lateinit var tv_back: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rl_refreshlayout = view.findViewById<SmartRefreshLayout>(R.id.rl_refreshlayout).also {
            it.setOnRefreshListener { requestData(1, mTitle) }
            // 搜索页在搜索之前不加载
            it.setEnableRefresh(!isSearch)
        }
        view.findViewById<RecyclerView>(R.id.rv_list).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = mAdapter
        }
        // Load-more repeats the current title and asks for the page after the last one loaded.
        mAdapter.loadMoreModule.setOnLoadMoreListener { requestData(mPage + 1, mTitle) }
        mAdapter.setOnItemClickListener { _, _, position ->
            val item = mAdapter.data[position]
            // The tv_back access is safe here because the listener only runs on a tap, after
            // tv_back is assigned below.
            if (item.type == 2) {
                // 在当前页打开文件夹
                parentId = item.id
                tv_back.visibility = View.VISIBLE
                requestData(1, mTitle)
            } else {
                requireActivity().startFloatService(item)
            }
        }
        mAdapter.setOnItemLongClickListener { _, _, position ->
            val item = mAdapter.data[position]
            AlertDialog.Builder(requireContext()).setItems(arrayOf("编辑", "删除")) { _, which ->
                if (which == 0) edit(item) else delete(item)
            }.show()
            // Returning true consumes the long press, so the item click doesn't also fire.
            true
        }
        tv_back = view.findViewById<View>(R.id.tv_back).also {
            it.setOnClickListener { v ->
                // 回到顶层
                parentId = null
                v.visibility = View.GONE
                requestData(1, mTitle)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The main list reloads page 1 on every resume, so edits made in other screens appear on
        // return; the search page reloads only once a title has been searched.
        if (!isSearch || mTitle != null) {
            requestData(1, mTitle)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any request coroutine still running once the fragment is
        // destroyed.
        cancel()
    }

    /**
     * 分页请求列表，搜索页在所有层级里按标题搜索(parent_id -1)
     */
    fun requestData(page: Int, title: String?) {
        // Storing the title before the request lets later refreshes and load-more calls repeat the
        // same query.
        mTitle = title
        // MainScope runs on the main thread, so onEach and onCompletion can update the adapter and
        // views directly.
        launch {
            flow {
                emit(
                    // 打开的文件夹里列出全部内容
                    http().pagerIndex(if (parentId == null) title else null, parentId ?: if (isSearch) -1 else null, page)
                )
            }.common().loading(this@MainFragment).onEach {
                // When the response has no data, the requested page number is kept.
                mPage = it.data?.current_page ?: page
                if (mPage == 1) {
                    mAdapter.setList(it.data?.data)
                } else {
                    mAdapter.addData(it.data?.data ?: ArrayList())
                }
                // Elvis binds tighter than >=: with current_page 2 and last_page 3 more can load;
                // with 3 and 3, or a missing last_page, load-more ends.
                if (mPage >= it.data?.last_page ?: mPage) {
                    mAdapter.loadMoreModule.loadMoreEnd()
                } else {
                    mAdapter.loadMoreModule.loadMoreComplete()
                }
            }.onCompletion {
                // onCompletion runs on success, error and cancellation, so the refresh spinner
                // always stops; a non-null cause marks load-more as failed.
                rl_refreshlayout.finishRefresh()
                if (it != null) mAdapter.loadMoreModule.loadMoreFail()
            }.onError(this@MainFragment).collect()
        }
    }

    private fun edit(item: PagerIndex) {
        if (item.type == 2) {
            // Folders are edited with their id and title, while files also carry their content.
            navigation<CreateFolderActivity>(
                bundleOf(INTENT_WHICH to CreateFolderActivity.WHICH_EDIT, INTENT_ID to item.id, "title" to item.title)
            )
        } else {
            navigation<CreateFileActivity>(
                bundleOf(
                    INTENT_WHICH to CreateFileActivity.WHICH_EDIT,
                    INTENT_ID to item.id,
                    "title" to item.title,
                    "content" to item.content
                )
            )
        }
    }

    private fun delete(item: PagerIndex) {
        launch {
            flow {
                // A null id is sent as 0.
                emit(http().paperDelete(item.id ?: 0))
            }.common().loading(this@MainFragment).onEach {
                toast("删除成功")
                // After a successful delete, page 1 is reloaded with the current title so the
                // removed item disappears.
                requestData(1, mTitle)
            }.onError(this@MainFragment).collect()
        }
    }
}
