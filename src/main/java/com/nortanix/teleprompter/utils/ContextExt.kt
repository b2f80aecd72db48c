/*
 * Activity and Fragment helpers for starting screens, showing toasts, building the list adapter,
 * launching the floating service, logging out and running countdowns; the clear-task starts wipe
 * the back stack so the new screen is the only one left.
 */
package com.nortanix.teleprompter.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.bean.PagerIndex
import com.nortanix.teleprompter.bean.User
import com.nortanix.teleprompter.bean.UserInfo
import com.nortanix.teleprompter.service.FloatService
import com.nortanix.teleprompter.ui.LoginActivity

const val INTENT_WHICH = "INTENT_WHICH"

const val INTENT_ID = "INTENT_ID"

const val INTENT_EXTRASDATA = "INTENT_EXTRASDATA"

fun Context.getVersionName(): String {
    return try {
        // Returns an empty string when the package lookup fails, after printing the stack trace.
        packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        ""
    }
}

inline fun <reified T : Context> Activity.navigation(extras: Bundle? = null) {
    val intent = Intent(this, T::class.java)
    if (extras != null) {
        intent.putExtras(extras)
    }
    startActivity(intent)
}

inline fun <reified T : Context> Activity.navigationClearTask(extras: Bundle? = null) {
    val intent = Intent(this, T::class.java)
    if (extras != null) {
        intent.putExtras(extras)
    }
    // CLEAR_TASK only takes effect together with NEW_TASK, so both flags are needed to leave the
    // target as the sole activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

inline fun <reified T : Context> Fragment.navigationClearTask(extras: Bundle? = null) {
    val intent = Intent(context, T::class.java)
    if (extras != null) {
        intent.putExtras(extras)
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/**
 * A call with no arguments resolves to this overload, because Kotlin prefers a candidate that
 * needs no default values.
 */
inline fun <reified T : Context> Fragment.navigation() {
    startActivity(Intent(context, T::class.java))
}

inline fun <reified T : Context> Fragment.navigation(extras: Bundle? = null) {
    val intent = Intent(context, T::class.java)
    if (extras != null) {
        intent.putExtras(extras)
    }
    startActivity(intent)
}

fun Context.toast(str: String) {
    Toast.makeText(this, str, Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(str: String) {
    Toast.makeText(requireContext(), str, Toast.LENGTH_SHORT).show()
}

fun listAdapter(): BaseQuickAdapter<PagerIndex, BaseViewHolder> {
    // Rows show a title, the createtime seconds formatted by date() and an icon level taken from
    // type; LoadMoreModule adds paged loading at the end of the list.
    return object : BaseQuickAdapter<PagerIndex, BaseViewHolder>(R.layout.item_main), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: PagerIndex) {
            holder.getView<ImageView>(R.id.iv_file).setImageLevel(item.type ?: 1)
            holder.setText(R.id.tv_title, item.title)
            holder.setText(R.id.tv_time, item.createtime?.date())
            // A null type counts as 1; type 1 shows the text itself, and any other type shows its
            // count, so total_number 3 gives "3" followed by the suffix.
            holder.setText(R.id.tv_content, if (item.type ?: 1 == 1) {
                item.content
            } else {
                "${item.total_number}个文本"
            })
        }
    }
}

fun Activity.startFloatService(data: PagerIndex) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Without overlay permission, the settings page for this package opens with request code 0
        // and the service is not started on this call.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "当前无权限，请授权", Toast.LENGTH_SHORT).show()
            startActivityForResult(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                ),
                0
            )
            return
        }
    }
    // Stopping first means a running float service is replaced and started fresh with the new
    // data; the task then moves to the back so the overlay shows over other apps.
    stopService(Intent(this, FloatService::class.java))
    val intent = Intent(this, FloatService::class.java)
    intent.putExtra(INTENT_EXTRASDATA, data)
    startService(intent)
    moveTaskToBack(true)
}

fun Activity.logout() {
    // Blank objects are written instead of removing the keys, so later reads through SP return
    // these values.
    SP.user = User("", "")
    SP.userInfo = UserInfo("", "", false, false)
    navigationClearTask<LoginActivity>()
}

fun Activity.isDisposed() = (isFinishing || isDestroyed)

fun Activity.interval(time: Long, onTick: (Long) -> Unit, onFinish: () -> Unit): CountDownTimer {
    // Time is given in seconds: 60 gives a 60000 ms timer that ticks every 1000 ms.
    val countDownTimer = object : CountDownTimer(time * 1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            onTick(millisUntilFinished)
        }

        override fun onFinish() {
            onFinish()
        }
    }
    // For an activity that is finishing or destroyed the timer is cancelled and finished at once;
    // this function never starts the returned timer.
    if (isDisposed()) {
        countDownTimer.dispose()
    }
    return countDownTimer
}

fun Context.getStatusBarHeight(): Int {
    return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"))
}
