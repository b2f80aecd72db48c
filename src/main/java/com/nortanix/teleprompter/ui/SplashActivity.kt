/*
 * Routes each launch: a relaunch that only brings the existing task forward closes at once, a
 * first run shows the privacy dialog, and later runs replace the whole task with the login or main
 * screen based on the stored user token.
 */
package com.nortanix.teleprompter.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.nortanix.teleprompter.dialog.PrivacyPolicyDialog
import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.utils.navigationClearTask
import me.jessyan.autosize.internal.CancelAdapt

class SplashActivity : AppCompatActivity(), CancelAdapt {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing here avoids starting the launch flow again on top of screens that are already
        // running.
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish()
            return
        }
        SP.sp.run {
            // With no stored flag the default true applies, so a fresh install sees the dialog;
            // nothing in this class sets the flag.
            if (decodeBool("isFirst", true)) {
                PrivacyPolicyDialog.getInstance().show(supportFragmentManager, "")
            } else {
                // Only a present but empty token leads to the login screen
                if (SP.user.token?.isEmpty() == true) {
                    navigationClearTask<LoginActivity>()
                } else {
                    navigationClearTask<MainActivity>()
                }
            }
        }
    }
}
