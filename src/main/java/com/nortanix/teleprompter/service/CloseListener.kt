/*
 * Hides the view given at construction whenever the listener's view is clicked.
 */
package com.nortanix.teleprompter.service

import android.view.View

class CloseListener(private val anchor: View): View.OnClickListener{
    /**
     * GONE hides anchor and also removes it from layout.
     */
    override fun onClick(v: View) { anchor.visibility = View.GONE }
}
