/*
 * Reacts to one scroll signal: a positive value scrolls the view down by that many pixels,
 * otherwise the pause button is deselected and a nested coroutine scope cancelled.
 */
package com.nortanix.teleprompter.service

import android.util.Log
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope

suspend fun FloatService.handleScroll(scrollState: Int) {
        Log.e("doIt()-collect",Thread.currentThread().name)
        if (scrollState > 0) {
            mScrollView.scrollBy(0, scrollState)
        }else{
            iv_pause.isSelected = false
            coroutineScope {
                this.cancel()
            }
        }
    }
