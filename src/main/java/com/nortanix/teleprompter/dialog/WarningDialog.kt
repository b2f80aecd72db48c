/*
 * Shows a dialog that back presses and outside touches can't dismiss; its one button opens
 * GetCodeActivity in buy mode with the saved username.
 */
package com.nortanix.teleprompter.dialog

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseDialogFragment
import com.nortanix.teleprompter.ui.GetCodeActivity
import com.nortanix.teleprompter.utils.SP

/**
 * 账号到期提示，不可取消
 */
class WarningDialog : BaseDialogFragment() {

    override fun getLayoutId() = R.layout.dialog_warning

    companion object {
        fun getInstance() = WarningDialog().apply {
            isCancelable = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_getcode).setOnClickListener {
            startActivity(Intent(context, GetCodeActivity::class.java).apply {
                // The keys are string literals, so GetCodeActivity must read exactly these names;
                // a null username is put as a null extra.
                putExtras(bundleOf("INTENT_WHICH" to GetCodeActivity.WHICH_BUY, "INTENT_EXTRASDATA" to SP.userInfo.username))
            })
        }
    }
}
