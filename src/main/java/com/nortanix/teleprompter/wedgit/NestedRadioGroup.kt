/*
 * Lets only one RadioButton be checked among all RadioButtons at any depth inside this
 * LinearLayout. After inflation, each button's click calls check with its id. check records the
 * id, sets every button's checked state by comparing ids and then tells the listener. The starting
 * id comes from the buttons already checked in the layout.
 */
package com.nortanix.teleprompter.wedgit

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton

/**
 * 可嵌套布局的RadioGroup：内部任意层级的RadioButton只能选中一个
 */
class NestedRadioGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(group: NestedRadioGroup, checkedId: Int)
    }

    private var mListener: OnCheckedChangeListener? = null

    var checkedRadioButtonId = View.NO_ID
        private set

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        mListener = listener
    }

    fun check(id: Int) {
        // Checking the current id again returns early, so the listener is not called twice.
        if (id == checkedRadioButtonId) return
        checkedRadioButtonId = id
        // Buttons added after inflation are also updated here, but they get no click listener.
        radioButtons(this).forEach { it.isChecked = it.id == id }
        mListener?.onCheckedChanged(this, id)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        radioButtons(this).forEach { rb ->
            rb.setOnClickListener { check(rb.id) }
            // If several buttons are checked in the layout, the last one in traversal order
            // becomes the id; the others stay checked until the first check call.
            if (rb.isChecked) checkedRadioButtonId = rb.id
        }
    }

    /**
     * Collects buttons depth-first in child order, descending into every nested ViewGroup.
     */
    private fun radioButtons(group: ViewGroup): List<RadioButton> = (0 until group.childCount).flatMap {
        when (val child = group.getChildAt(it)) {
            is RadioButton -> listOf(child)
            is ViewGroup -> radioButtons(child)
            else -> emptyList()
        }
    }
}
