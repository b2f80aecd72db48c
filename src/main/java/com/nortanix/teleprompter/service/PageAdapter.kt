/*
 * Binds each PagerIndex to a row with its title, its formatted creation time and a select tag. The
 * row whose id equals the service's mChoiceData.id is marked selected. That choice is read only at
 * bind time, so rows show a new selection only after they are bound again.
 */
package com.nortanix.teleprompter.service

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.nortanix.teleprompter.R
import com.nortanix.teleprompter.bean.PagerIndex
import com.nortanix.teleprompter.utils.date

class PageAdapter(layoutResId: Int, private val service: FloatService): BaseQuickAdapter<PagerIndex, BaseViewHolder>(layoutResId){
    override fun convert(holder: BaseViewHolder, item: PagerIndex) {
        holder.setText(R.id.tv_title, item.title)
        // When createtime is null, null is passed, so the date view shows no text.
        holder.setText(R.id.tv_date, item.createtime?.date())
        val view = holder.getView<TextView>(R.id.tv_select)
        // Only the entry whose id matches mChoiceData.id is selected and gets the first label. All
        // other entries get the second label.
        view.isSelected = service.mChoiceData.id==item.id
        view.text = if(view.isSelected){
            "当前"
        }else{
            "切换"
        }
    }
}
