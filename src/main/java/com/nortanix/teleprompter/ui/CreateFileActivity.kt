/*
 * Screen that either creates a titled text entry or edits one, depending on the INTENT_WHICH
 * extra; edit mode prefills both fields from the extras. Tapping the title bar's right control,
 * once both fields pass checkNotEmpty, launches a coroutine whose flow emits the result of
 * pagerEdit or pagerAdd. That flow goes through common, loading and onError, and on success shows
 * a toast and closes the activity.
 */
package com.nortanix.teleprompter.ui

import android.view.View
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.utils.checkNotEmpty
import com.nortanix.teleprompter.utils.http
import com.nortanix.teleprompter.utils.toast
import com.nortanix.teleprompter.utils.http.common
import com.nortanix.teleprompter.utils.http.loading
import com.nortanix.teleprompter.utils.http.onError
import kotlinx.android.synthetic.main.activity_createfile.*
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class CreateFileActivity : BaseActivity() {

    override fun initActivity() {
        // A missing INTENT_WHICH extra defaults to WHICH_ADD, so only an explicit WHICH_EDIT
        // prefills the fields.
        if(intent.getIntExtra("INTENT_WHICH", WHICH_ADD) == WHICH_EDIT) {
            et_title.setText(intent.getStringExtra("title"))
            et_content.setText(intent.getStringExtra("content"))
        }

        titlebar_right.setOnClickListener { v: View? ->
            if (et_title.checkNotEmpty() && et_content.checkNotEmpty()) {
                // The mode is read from the intent again on each tap rather than stored in a
                // field.
                if(intent.getIntExtra("INTENT_WHICH", WHICH_ADD) == WHICH_EDIT) {
                    launch {
                        flow {
                            // INTENT_ID falls back to 0 when the extra is absent.
                            emit(http().pagerEdit(intent.getIntExtra("INTENT_ID", 0), et_title.text.toString(), et_content.text.toString()))
                        }.common()
                            .loading(this@CreateFileActivity)
                            .onEach {
                                toast("修改成功")
                                // The flow emits exactly once, so this block runs at most once per
                                // tap.
                                finish()
                            }
                            .onError(this@CreateFileActivity)
                            .collect()
                    }
                } else {
                    launch {
                        flow {
                            // a parentId of -1 means no parent
                            emit(http().pagerAdd(et_title.text.toString(), et_content.text.toString(), 1,
                                intent.getIntExtra("parentId",-1).let { if(it == -1) null else it }))
                        }.common()
                            .loading(this@CreateFileActivity)
                            .onEach {
                                toast("创建成功")
                                finish()
                            }
                            .onError(this@CreateFileActivity)
                            .collect()
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_createfile
    }

    /**
     * Values for the INTENT_WHICH extra; any value other than WHICH_EDIT takes the add path.
     */
    companion object {
        const val WHICH_ADD = 0
        const val WHICH_EDIT = 1
    }
}
