/*
 * Restarts playback: the service's previous job is dropped, and playInner starts in a new
 * coroutine of the given scope, stored back into job.
 */
package com.nortanix.teleprompter.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 取消旧任务并启动新的协程
 */
fun FloatService.playTask(scope: CoroutineScope) {
    // Cancelling first keeps at most one playInner coroutine running at a time.
    if (job != null) {
        job!!.cancel()
    }
    job = scope.launch {
        playInner()
    }
}
