/*
 * Shows the first-run privacy consent dialog, which the user must answer with one of two buttons.
 * The two links open H5Activity with a title and a policy URL. Agree stores isFirst as false and
 * moves to the sign-in or main screen, depending on the saved token. Disagree only finishes the
 * host activity.
 */
package com.nortanix.teleprompter.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseDialogFragment
import com.nortanix.teleprompter.bean.isFirst
import com.nortanix.teleprompter.ui.H5Activity
import com.nortanix.teleprompter.ui.LoginActivity
import com.nortanix.teleprompter.ui.MainActivity
import com.nortanix.teleprompter.utils.INTENT_EXTRASDATA
import com.nortanix.teleprompter.utils.INTENT_ID
import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.utils.URL_PRIVACY_POLICY_1
import com.nortanix.teleprompter.utils.URL_PRIVACY_POLICY_2
import com.nortanix.teleprompter.utils.navigation
import com.nortanix.teleprompter.utils.navigationClearTask

/**
 * 首次启动的隐私政策弹窗，必须同意或不同意
 */
class PrivacyPolicyDialog : BaseDialogFragment() {

    companion object {
        /**
         * With isCancelable false, back presses and outside touches don't dismiss the dialog, so
         * only the agree or disagree buttons close it.
         */
        fun getInstance() = PrivacyPolicyDialog().apply { isCancelable = false }
    }

    override fun getLayoutId() = R.layout.dialog_privacy

    /**
     * Multiplying before dividing keeps integer precision: a 1080 px wide screen gives 1080 * 4 /
     * 5 = 864 px.
     */
    override fun getWidth() = resources.displayMetrics.widthPixels * 4 / 5

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_agreement).setOnClickListener {
            navigation<H5Activity>(bundleOf(INTENT_ID to "用户协议", INTENT_EXTRASDATA to URL_PRIVACY_POLICY_1))
        }
        view.findViewById<TextView>(R.id.tv_policy).setOnClickListener {
            navigation<H5Activity>(bundleOf(INTENT_ID to "隐私政策", INTENT_EXTRASDATA to URL_PRIVACY_POLICY_2))
        }
        view.findViewById<TextView>(R.id.tv_agree).setOnClickListener {
            // Storing false before navigating means the next start skips this dialog.
            SP.sp.encode(isFirst, false)
            // 与SplashActivity再次启动时相同：token为空去登录，否则进入首页
            if (SP.user.token?.isEmpty() == true) {
                navigationClearTask<LoginActivity>()
            } else {
                navigationClearTask<MainActivity>()
            }
            dismiss()
        }
        view.findViewById<TextView>(R.id.tv_disagree).setOnClickListener {
            // isFirst is left unwritten here, so the dialog appears again on the next start.
            requireActivity().finish()
        }
    }
}
