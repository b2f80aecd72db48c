/*
 * Paints the v_color view of each row with the color its string names, one row per entry of the
 * text color list, in list order; the row layout comes from layoutResId.
 */
package com.nortanix.teleprompter.service

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.nortanix.teleprompter.R

class TextColorAdapter(layoutResId: Int, data: MutableList<String>?, private val service: FloatService): BaseQuickAdapter<String, BaseViewHolder>(layoutResId, data){
    override fun convert(holder: BaseViewHolder, item: String) {
        // Color.parseColor throws IllegalArgumentException when an item is not a recognised color
        // string.
        holder.setBackgroundColor(R.id.v_color, Color.parseColor(item))
    }
}
