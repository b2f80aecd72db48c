package com.nortanix.teleprompter

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.nortanix.teleprompter.TestApp.next
import com.nortanix.teleprompter.TestApp.waitUntil
import com.nortanix.teleprompter.bean.PagerIndex
import com.nortanix.teleprompter.bean.isFirst
import com.nortanix.teleprompter.dialog.CreateFileDialog
import com.nortanix.teleprompter.ui.*
import com.nortanix.teleprompter.utils.MIMETYPE_DOCX
import com.nortanix.teleprompter.utils.MIMETYPE_TXT
import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.utils.http
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var ctl: ActivityController<MainActivity>

    /** Signed in: the app starts on the main screen; the controller lets it come back to the front. */
    private fun start(): MainActivity {
        TestApp.serve()
        TestApp.newAccount()
        SP.sp.encode(isFirst, false)
        TestApp.launch()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ctl = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return ctl.get()
    }

    private fun back() = ctl.pause().resume()

    private fun seed(title: String, type: Int = 1, parent: Int? = null) = runBlocking {
        http().pagerAdd(title, if (type == 1) "$title 内容" else null, type, parent)
        items().first { it.title == title }.id!!
    }

    private fun items() = runBlocking { http().pagerIndex(null, -1, 1).data!!.data!! }

    private fun Activity.list() = findViewById<RecyclerView>(R.id.rv_list)

    @Suppress("UNCHECKED_CAST")
    private fun Activity.data() = (list().adapter as BaseQuickAdapter<PagerIndex, *>).data

    private fun Activity.titles() = data().map { it.title }

    private fun Activity.shows(vararg titles: String) = waitUntil(titles.joinToString()) { titles() == titles.toList() }

    private fun Activity.tap(pos: Int) = list().findViewHolderForAdapterPosition(pos)!!.itemView.performClick()

    /** Long press, then 编辑 (0) or 删除 (1). */
    private fun Activity.menu(pos: Int, which: Int) {
        list().findViewHolderForAdapterPosition(pos)!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, 0)
    }

    private fun MainActivity.plus(id: Int) {
        findViewById<View>(R.id.iv_add).performClick()
        TestApp.settle(50)
        supportFragmentManager.fragments.filterIsInstance<CreateFileDialog>().single().requireView()
            .findViewById<View>(id).performClick()
    }

    private fun Activity.save(vararg fields: Pair<Int, String>) {
        fields.forEach { findViewById<EditText>(it.first).setText(it.second) }
        findViewById<View>(R.id.titlebar_right).performClick()
        waitUntil("saved") { isFinishing }
        back()
    }

    @Test
    fun listLoadsMoreOpensAFolderAndComesBack() {
        val main = start()
        (1..11).forEach { seed("t$it") }
        val folder = seed("夹", 2)
        seed("里", 1, folder)
        back()
        waitUntil("page 1") { main.data().size == 10 }
        main.list().scrollToPosition(9)
        waitUntil("page 2") { main.data().size == 12 }
        assertEquals("t1", main.titles().last())
        main.tap(0)
        main.shows("里")
        assertEquals(folder, main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single().parentId)
        main.findViewById<View>(R.id.tv_back).performClick()
        waitUntil("top level") { main.titles().first() == "夹" && main.data().size == 10 }
    }

    @Test
    fun newTextAtTheTopAndInsideTheOpenFolder() {
        val main = start()
        val folder = seed("夹", 2)
        back()
        main.plus(R.id.ll_createfile)
        val create = next(CreateFileActivity::class.java)
        create.findViewById<View>(R.id.titlebar_right).performClick()
        assertEquals("请输入标题", TestApp.toast())
        assertEquals(1, items().size)
        create.save(R.id.et_title to "顶层", R.id.et_content to "一")
        main.shows("顶层", "夹")
        main.tap(1)
        main.shows()
        main.plus(R.id.ll_createfile)
        next(CreateFileActivity::class.java).save(R.id.et_title to "里面", R.id.et_content to "二")
        main.shows("里面")
    }
}
