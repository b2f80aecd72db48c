/*
 * Forwards every key event the service receives as a broadcast, carrying the KeyEvent under the
 * "event" extra, then leaves the return value to the base class.
 */
package com.nortanix.teleprompter.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * Passes every key event of the remote on to ControllerBroadcastReceiver in FloatService.
 */
class KeyAccessibilityService : AccessibilityService() {

    override fun onKeyEvent(event: KeyEvent): Boolean {
        sendBroadcast(Intent("com.nortanix.teleprompter.onKeyEvent").also {
            it.putExtra("event", event)
            // With the package set, only receivers inside this app get the broadcast.
            it.setPackage(packageName)
        })
        // The base implementation returns false, so the key is not consumed and still reaches its
        // normal target.
        return super.onKeyEvent(event)
    }

    /**
     * Accessibility events and interrupts are not used, but AccessibilityService requires both
     * methods.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }
}
