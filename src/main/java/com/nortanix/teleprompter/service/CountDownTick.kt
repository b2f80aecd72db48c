/*
 * Suspends the calling coroutine for one second without blocking its thread.
 */
package com.nortanix.teleprompter.service

import kotlinx.coroutines.delay

suspend fun countDownTick(count: Int) {
    delay(1000)
}
