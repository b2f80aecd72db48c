/*
 * Hosts MainFragment and refreshes the user info on every resume, storing it in SP. The isFirst
 * flag limits the expiry warning to one showing per activity instance. Back presses go through a
 * two-second double-press check before the task moves to the background. Clicks on the add, mine
 * and search views are routed to a dialog or another activity.
 */
package com.nortanix.teleprompter.ui

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.base.BaseActivity
import com.nortanix.teleprompter.bean.UserInfo
import com.nortanix.teleprompter.dialog.CreateFileDialog
import com.nortanix.teleprompter.dialog.WarningDialog
import com.nortanix.teleprompter.utils.SP
import com.nortanix.teleprompter.utils.http
import com.nortanix.teleprompter.utils.http.common
import com.nortanix.teleprompter.utils.http.loading
import com.nortanix.teleprompter.utils.http.onError
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class MainActivity : BaseActivity() {
    /**
     * Holds the time of the last back press that showed the toast. It starts at 0, so the first
     * press always shows the toast.
     */
    private var firstTime: Long = 0

    /**
     * The fragment is created lazily, so initActivity adds the same instance that onClick later
     * reads parentId from.
     */
    private val mainFragment: MainFragment by lazy {
        MainFragment.getInstance()
    }
    /**
     * Cleared once the warning has been shown, so later resumes of this instance skip it.
     */
    var isFirst = true

    override fun getLayoutId() = R.layout.activity_main

    override fun initActivity() {
        supportFragmentManager.beginTransaction()
            .add(R.id.fl_fragment, mainFragment, "").commit()
    }

    override fun onBackPressed() {
        val mTime = System.currentTimeMillis()
        // Example: a press at 10000 ms followed by one at 11500 ms differs by 1500, so the second
        // press moves the task back. A second press at 12500 ms differs by 2500, so the toast
        // shows again and the timer resets.
        if (mTime - firstTime > 2000) {
            Toast.makeText(this, "再按一次程序切到后台", Toast.LENGTH_SHORT).show()
            firstTime = mTime
        } else {
            // With false, the task moves back only if this activity is the root of its task. The
            // activity is not finished.
            moveTaskToBack(false)
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning from another screen fetches the user info again.
        launch {
            flow {
                emit(http().userUserInfo())
            }.common().loading(this@MainActivity).onEach {
                SP.userInfo = it.data?: UserInfo("","",false,false)
                // "!= false" is true when data is null or is_expired is null or true, so a missing
                // response also triggers the warning.
                if (it.data?.is_expired != false && isFirst) {
                    WarningDialog.getInstance().show(supportFragmentManager, "")
                    isFirst = false
                }
            }.onError(this@MainActivity).collect()
        }
    }

    fun onClick(v: View) {
        when (v.id) {
            // The fragment's parentId is read at click time and passed to the dialog.
            R.id.iv_add -> CreateFileDialog.getInstance(mainFragment.parentId).show(
                supportFragmentManager,
                ""
            )
            R.id.iv_mine ->                 startActivity(Intent(this, MineActivity::class.java))
            R.id.ll_search -> {
                val searchIntent = Intent(this, SearchActivity::class.java)
                // For a shared-element transition, the started activity must use the same
                // transition names, "bg" and "search", for each view to animate across.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    Pair<View, String>(findViewById<ImageView>(R.id.iv_bg), "bg"),
                    Pair<View, String>(findViewById<LinearLayout>(R.id.ll_search), "search"),
                    Pair<View, String>(findViewById<LinearLayout>(R.id.ll_search), "search"),
                )
                startActivity(searchIntent, options.toBundle())
            }
        }
    }
}
