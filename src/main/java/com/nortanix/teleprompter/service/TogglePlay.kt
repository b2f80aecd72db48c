/*
 * Flips the pause button's selection: deselecting also clears the move label, while selecting then
 * calls countDown.
 */
package com.nortanix.teleprompter.service

import android.util.Log

suspend fun FloatService.playInner() {
        Log.e("playon",Thread.currentThread().name)
        if(iv_pause.isSelected){
            iv_pause.isSelected = false
            tv_move.text = ""
        }else{
            iv_pause.isSelected = true
            countDown()
        }
    }
