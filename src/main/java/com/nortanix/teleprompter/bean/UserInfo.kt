package com.nortanix.teleprompter.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
* 用户信息实体类
 *
 * is_expired 是否过期，值为true表示已经过期，为false表示未过期；
 *
 * allow_renew 标识是否允许续期，值为true表示可以续期，值为false表示不可续期。
*/
@Parcelize
data class UserInfo(
    val username: String?,
    val expire_time: String?,
    val is_expired: Boolean?,
    val allow_renew: Boolean?
) : Parcelable
