/*
 * Base dialog fragment whose subclasses supply a layout, a gravity and a width. The inflated view
 * is cached in mView and reused. onCreateDialog strips the window's background and padding, then
 * sizes the window from getGrivaty and getWidth with a wrapped height. The fragment is also a
 * main-thread coroutine scope that is cancelled on destroy.
 */
package com.nortanix.teleprompter.base

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class BaseDialogFragment : DialogFragment(), CoroutineScope by MainScope() {
    abstract fun getLayoutId(): Int

    open fun getGrivaty(): Int {
        return Gravity.CENTER
    }

    open fun getWidth(): Int {
        return WindowManager.LayoutParams.MATCH_PARENT
    }

    private var mView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated once per instance, so later calls return the same view.
        if (mView == null) {
            mView = inflater.inflate(getLayoutId(), null)
        }
        return mView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Zero padding lets a MATCH_PARENT width reach the screen edges.
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.apply {

                val lp: WindowManager.LayoutParams? = attributes
                lp?.gravity = getGrivaty()
                lp?.width = getWidth()
                lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
                // Reassigning attributes makes the window apply the edited gravity and size.
                attributes = lp

            }


        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Requests launched in this scope end with the dialog, so none reaches a detached fragment.
        cancel()
    }
}
