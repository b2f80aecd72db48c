package com.nortanix.teleprompter.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 用户实体类
 */
@Parcelize
data class User(
    val token: String?,
    val expire_time: String?
) : Parcelable
