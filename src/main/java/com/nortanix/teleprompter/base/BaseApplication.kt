/*
 * Process-wide setup: a default pull-to-refresh header and MMKV storage initialisation.
 */
package com.nortanix.teleprompter.base

import androidx.multidex.MultiDexApplication
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mmkv.MMKV

class BaseApplication : MultiDexApplication() {

    init {
        // Runs at construction, before onCreate, so every SmartRefreshLayout gets a
        // MaterialHeader.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ ->
            MaterialHeader(context)
        }
    }

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)

    }

}
