package com.nortanix.teleprompter.service

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

// Emits 1 while the text has not been scrolled to its end, -1 once it has.
suspend fun FlowCollector<Int>.scrollStates(service: FloatService) {
        while (service.isActive) {
            // If scrollY plus height is less than the text height, text below the viewport is
            // still unread.
            if(service.mScrollView.scrollY + service.mScrollView.height < service.mTextView.measuredHeight){
                emit(1)
            }else{
                emit(-1)
            }
            Log.e("doIt()-while", Thread.currentThread().name)
            // An mSpeed of 1 waits 20 ms and an mSpeed of 20 waits 1 ms.
            delay(21-service.mSpeed.toLong())
        }
    }
