/*
 * Any click opens the system screen that lists accessibility services, using the context of the
 * view given at construction.
 */
package com.nortanix.teleprompter.service

import android.content.Intent
import android.provider.Settings
import android.view.View

class ControllerListener(private val anchor: View): View.OnClickListener{
    /**
     * The NEW_TASK flag lets startActivity run when anchor's context is not an Activity.
     */
    override fun onClick(v: View) { anchor.context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }) }
}
