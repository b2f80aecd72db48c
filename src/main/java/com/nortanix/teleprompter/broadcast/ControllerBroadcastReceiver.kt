/*
 * Turns key events carried in a broadcast Intent's "event" extra into calls on an optional
 * controller: four gamepad buttons map to play, up, down and rotate, and each fires on key release
 * only.
 */
package com.nortanix.teleprompter.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

import com.nortanix.teleprompter.base.IController

class ControllerBroadcastReceiver: BroadcastReceiver() {

    /**
     * While this is null, every received key is dropped silently.
     */
    var controller: IController? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or a missing extra gives a null keyCode, which matches no branch.
        val keyEvent = intent?.getParcelableExtra<KeyEvent>("event")
        val keyCode = keyEvent?.keyCode
        when (keyCode) {
            // 播放/暂停键
            KeyEvent.KEYCODE_BUTTON_A -> {
                // Checking for ACTION_UP makes one press-and-release act once, because ACTION_DOWN
                // events are ignored.
                if (keyEvent?.action == KeyEvent.ACTION_UP) {
                    controller?.play()
                }
            }
            // 上键
            KeyEvent.KEYCODE_BUTTON_L1 -> {
                if (keyEvent?.action == KeyEvent.ACTION_UP) {
                    controller?.up()
                }
            }
            // 下键
            KeyEvent.KEYCODE_BUTTON_R1 -> {
                if (keyEvent?.action == KeyEvent.ACTION_UP) {
                    controller?.down()
                }
            }
            // 旋转键
            KeyEvent.KEYCODE_BUTTON_Y -> {
                if (keyEvent?.action == KeyEvent.ACTION_UP) {
                    controller?.rotate()
                }
            }
        }
    }
}
