/*
 * Screen that either creates a folder or renames an existing one, depending on the "INTENT_WHICH"
 * extra. initActivity sets the title bar text, fills the name field when editing, and shows the
 * right title-bar image as the save button. Tapping it sends pagerEdit or pagerAdd through a flow
 * chained with common, loading and onError. Each emitted result shows a toast and closes the
 * screen. The mode extra is read again on every tap rather than stored.
 */
package com.nortanix.teleprompter.ui

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.utils.http
import com.nortanix.teleprompter.utils.toast
import com.nortanix.teleprompter.utils.http.common
import com.nortanix.teleprompter.utils.http.loading
import com.nortanix.teleprompter.utils.http.onError
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

class CreateFolderActivity : BaseActivity() {

    /**
     * Mode values for "INTENT_WHICH". A missing extra, or any value other than WHICH_EDIT, is
     * handled as adding.
     */
    companion object {
        const val WHICH_ADD = 0
        const val WHICH_EDIT = 1
    }

    override fun getLayoutId() = R.layout.activity_createfolder

    override fun initActivity() {
        // Edit mode puts the current name from the "title" extra into the field.
        if (intent.getIntExtra("INTENT_WHICH", WHICH_ADD) == WHICH_EDIT) {
            findViewById<EditText>(R.id.et_name).setText(intent.getStringExtra("title"))
            findViewById<TextView>(R.id.titlebar_title).text = "编辑文件夹"
        } else {
            findViewById<TextView>(R.id.titlebar_title).text = "新建文件夹"
        }
        findViewById<ImageView>(R.id.titlebar_right).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.titlebar_right).setOnClickListener {
            if (intent.getIntExtra("INTENT_WHICH", WHICH_ADD) == WHICH_EDIT) {
                // The name is sent as typed, but an empty or whitespace-only field falls back to
                // the default folder name. The id defaults to 0 when "INTENT_ID" is absent.
                launch {
                    flow {
                        emit(
                            http().pagerEdit(
                                intent.getIntExtra("INTENT_ID", 0),
                                findViewById<EditText>(R.id.et_name).text.toString().takeIf { it.isNotBlank() } ?: "未命名文件夹",
                                null
                            )
                        )
                    }.common().loading(this@CreateFolderActivity).onEach {
                        toast("编辑成功")
                        // Closing happens only inside onEach, so the screen stays open unless a
                        // value is emitted.
                        finish()
                    }.onError(this@CreateFolderActivity).collect()
                }
            } else {
                // Creation maps a parentId of -1, or a missing one, to null. For example, parentId
                // 7 passes 7.
                launch {
                    flow {
                        emit(
                            http().pagerAdd(
                                findViewById<EditText>(R.id.et_name).text.toString().takeIf { it.isNotBlank() } ?: "未命名文件夹",
                                null,
                                2,
                                // -1 means no parent folder
                                intent.getIntExtra("parentId", -1).let { if (it == -1) null else it }
                            )
                        )
                    }.common().loading(this@CreateFolderActivity).onEach {
                        toast("创建成功")
                        finish()
                    }.onError(this@CreateFolderActivity).collect()
                }
            }
        }
    }
}
