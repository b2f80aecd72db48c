/*
 * Switches between two panels under anchor when the radio group's choice changes: the first button
 * shows the choice list and the second shows the settings.
 */
package com.nortanix.teleprompter.service

import android.view.View
import android.widget.RadioGroup
import com.nortanix.teleprompter.R

/**
 * Both panels are looked up under anchor again on every change.
 */
class RadioCheckListener(private val anchor: View): RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // rb_1 shows ll_choice and rb_2 shows ll_settings. Any other id leaves both unchanged.
        when(checkedId){
            // ll_choice and ll_settings must both exist under anchor; a missing one makes
            // findViewById return null, and setting its visibility then throws.
            R.id.rb_1 -> {
                (anchor.findViewById<View>(R.id.ll_choice)).visibility = View.VISIBLE
                (anchor.findViewById<View>(R.id.ll_settings)).visibility = View.GONE
            }
            R.id.rb_2 -> {
                (anchor.findViewById<View>(R.id.ll_choice)).visibility = View.GONE
                (anchor.findViewById<View>(R.id.ll_settings)).visibility = View.VISIBLE
            }
        }
    }
}
