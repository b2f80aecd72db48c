/*
 * Lays out RecyclerView items in a line like LinearLayoutManager, but reports that it can't scroll
 * horizontally, so horizontal drags don't move the items.
 */
package com.nortanix.teleprompter.service

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * This linear layout always refuses horizontal scrolling, whatever orientation is passed in.
 */
class ColorLayoutManager(private val anchor: RecyclerView, context: Context, orientation: Int, reverseLayout: Boolean): LinearLayoutManager(context, orientation, reverseLayout) {
    override fun canScrollHorizontally(): Boolean{
        return false
    }
}
