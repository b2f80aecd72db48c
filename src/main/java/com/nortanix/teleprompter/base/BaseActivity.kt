/*
 * Base activity that fixes the setup order for every subclass: onCreate sets the layout from
 * getLayoutId, configures the status bar, runs initActivity, then wires an optional back button.
 * Each activity is its own main-thread coroutine scope, cancelled in onDestroy, and owns a lazily
 * built loading dialog that showLoading and dismissLoading toggle.
 */
package com.nortanix.teleprompter.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.nortanix.teleprompter.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * 基类Activity
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    /**
     * 加载弹窗
     */
    private val mLoadingDialog: AlertDialog by lazy {
        // Built on the first showLoading or dismissLoading call, then reused for the activity's
        // life.
        AlertDialog.Builder(this, R.style.CustomProgressDialog).setView(
            LayoutInflater.from(this).inflate(R.layout.dialog_loading, null)
        ).create()
    }

    /**
     * 获取布局资源
     * @return Int
     */
    abstract fun getLayoutId(): Int

    /**
     * 是否是状态栏深色，默认不是
     * @return Boolean
     */
    open fun isDarkBar(): Boolean {
        return false
    }

    /**
     * 部署沉浸式状态栏
     */
    open fun deployImmersionBar() {
        ImmersionBar.with(this)
            .apply {
                // Only layouts that contain titlebar_placeholder get it used as the status bar
                // view, so setContentView must already have run.
                findViewById<View>(R.id.titlebar_placeholder)?.run {
                    statusBarView(this)
                }
                statusBarDarkFont(isDarkBar())
            }
            .init()
    }

    /**
     * 初始化activity操作。取代BaseActivity中的onCreate方法
     */
    abstract fun initActivity()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        deployImmersionBar()
        // Runs after the layout and status bar exist, so subclasses can look up views here.
        initActivity()
        findViewById<ImageView>(R.id.titlebar_back)?.setOnClickListener {
            finishAfterTransition()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    fun showLoading() {
        mLoadingDialog.show()
    }

    fun dismissLoading() {
        mLoadingDialog.dismiss()
    }
}
