/*
 * Robolectric tests of the main screen. Each test starts a signed-in app against a new server,
 * seeds items through the app's own API, then drives the real list, dialogs and activities. Each
 * test checks both what the list shows and what the server holds. Helpers wrap the common
 * gestures: plus opens the add dialog and picks an entry, save fills an editor and returns to the
 * main screen, menu long-presses a row and picks from its dialog, and shows waits until the titles
 * match. items() reads the server directly, so assertions see what the app really sent.
 */
package com.nortanix.teleprompter

import android.app.Activity
import android.content.*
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
import com.nortanix.teleprompter.TestApp.settle
import com.nortanix.teleprompter.TestApp.toast
import com.nortanix.teleprompter.TestApp.waitUntil
import com.nortanix.teleprompter.bean.PagerIndex
import com.nortanix.teleprompter.dialog.CreateFileDialog
import com.nortanix.teleprompter.ui.*
import com.nortanix.teleprompter.utils.*
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Holds the main screen's controller, taken right after startSignedIn builds it. Later next()
     * calls replace TestApp.controller but not this field, so back() always pauses and resumes the
     * main screen.
     */
    private lateinit var ctl: ActivityController<*>

    /** Signed in with [seed] saved, the app starts on the main screen. */
    private fun start(seed: () -> Unit = {}) = TestApp.startSignedIn(seed = seed).also { ctl = TestApp.controller }

    /**
     * Pausing and resuming the main screen imitates coming back to it from an editor; the tests
     * then wait for the saved title to appear in the list.
     */
    private fun back() = ctl.pause().resume()
    /**
     * Reads the items as the server holds them, failing through !! if the answer has no data. seed
     * relies on this list including items inside folders, since it looks up a just-added child by
     * title.
     */
    private fun items() = runBlocking { http().pagerIndex(null, -1, 1).data!!.data!! }
    /**
     * Returns the new item's server id, found by title, so titles must be unique within a test.
     * Only type 1 gets content ("<title> 内容"); other types send null. Type 2 is what the tests
     * open as folders.
     */
    private fun seed(title: String, type: Int = 1, parent: Int? = null) = runBlocking {
        http().pagerAdd(title, "$title 内容".takeIf { type == 1 }, type, parent)
        items().first { it.title == title }.id!!
    }

    private fun Activity.list() = findViewById<RecyclerView>(R.id.rv_list)
    /**
     * The adapter's own backing list, so its size counts every page loaded so far: 10 after the
     * first page, 13 after the second in the paging test.
     */
    private fun Activity.data() = (list().adapter as BaseQuickAdapter<PagerIndex, *>).data
    private fun Activity.titles() = data().map { it.title }
    /**
     * Waits until the titles equal the given ones in this order; with no arguments it waits for an
     * empty list.
     */
    private fun Activity.shows(vararg t: String) = waitUntil(t.joinToString()) { titles() == t.toList() }
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Only rows bound to a view holder exist, so the position must be laid out on screen, or !!
     * throws.
     */
    private fun Activity.row(pos: Int) = list().findViewHolderForAdapterPosition(pos)!!.itemView

    /**
     * Long-pressing a row opens an AlertDialog list, and which picks its entry: in these tests 0
     * opens the editor and 1 deletes.
     */
    private fun Activity.menu(pos: Int, which: Int) {
        row(pos).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, 0)
    }

    private fun MainActivity.plus(id: Int): CreateFileDialog {
        click(R.id.iv_add)
        // The dialog fragment's transaction runs on the main looper; without this short idle,
        // single() finds no CreateFileDialog.
        settle(50)
        return supportFragmentManager.fragments.filterIsInstance<CreateFileDialog>().single().also { it.requireView().findViewById<View>(id).performClick() }
    }

    /**
     * Fills the fields and taps save, then waits until the editor finishes, which happens once the
     * request answers. Finally it brings the main screen back so it reloads.
     */
    private fun Activity.save(vararg fields: Pair<Int, String>) {
        fields.forEach { findViewById<EditText>(it.first).setText(it.second) }
        click(R.id.titlebar_right)
        waitUntil("saved") { isFinishing }
        back()
    }

    @Test
    fun listRefreshLoadMoreAndAFolderInAndOut() {
        val main = start {
            (1..11).forEach { seed("t$it") }
            seed("里", 1, seed("夹", 2))
        }
        waitUntil("page 1") { main.data().size == 10 }
        // Newest first: 夹 was added after t1–t11, so row 0 is the folder, and page 1 holds it plus
        // t11 down to t3.
        main.row(0).performClick()
        main.shows("里")
        main.click(R.id.tv_back)
        waitUntil("back") { main.titles().first() == "夹" && main.data().size == 10 }
        seed("新")
        main.findViewById<SmartRefreshLayout>(R.id.rl_refreshlayout).autoRefresh()
        waitUntil("refreshed") { main.titles().first() == "新" && main.data().size == 10 }
        // After the refresh there are 13 top-level items (t1–t11, 夹, 新). Scrolling to the end of
        // the 10 loaded rows loads the last 3, so t1, the oldest, ends the list.
        main.list().scrollToPosition(10)
        waitUntil("page 2") { main.data().size == 13 }
        assertEquals("t1", main.titles().last())
    }

    @Test
    fun newTextAtTheTopAndInsideTheOpenFolder() {
        val main = start { seed("夹", 2) }
        main.plus(R.id.ll_createfile)
        val create = next(CreateFileActivity::class.java)
        // Saving without a title only shows a toast; the server still holds just the seeded
        // folder.
        create.click(R.id.titlebar_right)
        assertEquals("请输入标题", toast())
        assertEquals(1, items().size)
        create.save(R.id.et_title to "顶层", R.id.et_content to "一")
        main.shows("顶层", "夹")
        // Opens the still-empty folder. The next text is created inside it, so only 里面 shows
        // there.
        main.row(1).performClick()
        main.shows()
        main.plus(R.id.ll_createfile)
        next(CreateFileActivity::class.java).save(R.id.et_title to "里面", R.id.et_content to "二")
        main.shows("里面")
    }

    @Test
    fun editAText() {
        val main = start { seed("旧") }
        main.shows("旧")
        main.menu(0, 0)
        val edit = next(CreateFileActivity::class.java)
        // The editor comes filled with seed's content for this title.
        assertEquals("旧 内容", edit.findViewById<EditText>(R.id.et_content).text.toString())
        edit.save(R.id.et_title to "新", R.id.et_content to "新内容")
        main.shows("新")
        assertEquals("新内容", main.data().single().content)
    }

    @Test
    fun newFolderWithBlankNameAndRename() {
        val main = start()
        main.plus(R.id.ll_createfolder)
        // A name of two spaces counts as blank and is saved under the default name 未命名文件夹.
        next(CreateFolderActivity::class.java).save(R.id.et_name to "  ")
        main.shows("未命名文件夹")
        main.menu(0, 0)
        val edit = next(CreateFolderActivity::class.java)
        assertEquals("未命名文件夹", edit.findViewById<EditText>(R.id.et_name).text.toString())
        edit.save(R.id.et_name to "剧本")
        main.shows("剧本")
    }

    @Test
    fun deleteAFolderAndAText() {
        val main = start {
            seed("留")
            seed("里", 1, seed("夹", 2))
        }
        main.shows("夹", "留")
        // Deleting the folder also removes the text inside it. After 留 is deleted too, the server
        // holds nothing.
        main.menu(0, 1)
        main.shows("留")
        main.menu(0, 1)
        main.shows()
        assertTrue(items().isEmpty())
    }

    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(u.lastPathSegment)) }
        override fun getType(u: Uri) = if (u.lastPathSegment!!.endsWith(".txt")) MIMETYPE_TXT else MIMETYPE_DOCX
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun importTxtAndDocx() {
        val main = start()
        Robolectric.setupContentProvider(Files::class.java, "files")
        // Builds a one-paragraph docx in memory.
        val docx = java.io.ByteArrayOutputStream().also { XWPFDocument().apply { createParagraph().createRun().setText("文档内容") }.write(it) }
        listOf(
            "bom.txt" to "\uFEFF你好".toByteArray(), // UTF-8 with its byte-order mark
            "国标.txt" to "中文稿".toByteArray(charset("GB2312")),
            "稿.docx" to docx.toByteArray()
        ).forEach { (name, bytes) ->
            val uri = Uri.parse("content://files/$name")
            shadowOf(main.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
            val dialog = main.plus(R.id.ll_importfile)
            // Answers the picker that the import entry started with this URI, as the system picker
            // would return it.
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            // The imported item takes the file name without its extension as its title; the wait
            // also needs the dialog to be gone.
            waitUntil(name) { items().any { it.title == name.substringBefore('.') } && !dialog.isAdded }
            // isActive here is the coroutine scope's, so the dialog is a CoroutineScope whose job
            // must end when it closes.
            assertFalse("the closed dialog's requests end with it", dialog.isActive)
        }
        // The byte-order mark is dropped, GB2312 text is decoded, and the docx paragraph comes
        // back ending in a newline.
        assertEquals(mapOf("bom" to "你好", "国标" to "中文稿", "稿" to "文档内容\n"), items().associate { it.title to it.content })
    }

    @Test
    fun searchFindsMatchingTitlesInFoldersToo() {
        val main = start {
            seed("春天的歌", 1, seed("夹", 2))
            seed("春天")
            seed("夏天")
        }
        main.click(R.id.ll_search)
        val search = next(SearchActivity::class.java)
        settle()
        // Before a query the results are empty. The search then matches 春天 at any depth, including
        // 春天的歌 inside 夹, and leaves out 夏天.
        search.shows()
        search.findViewById<EditText>(R.id.et_search).apply { setText("春天") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        search.shows("春天", "春天的歌")
    }
}
