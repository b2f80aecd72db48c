package com.nortanix.teleprompter.utils

import com.nortanix.teleprompter.bean.User
import com.nortanix.teleprompter.bean.UserInfo
import com.tencent.mmkv.MMKV
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * @description MMKV
 */
object SP {
    val sp by lazy {
        MMKV.defaultMMKV()
    }

    var user: User by object : ReadWriteProperty<Any?, User> {

        override fun getValue(thisRef: Any?, property: KProperty<*>): User {
            return sp.decodeParcelable("user", User::class.java, User("", ""))!!
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: User) {
            sp.encode("user", value)
        }
    }

    var userInfo: UserInfo by object : ReadWriteProperty<Any?, UserInfo> {

        override fun getValue(thisRef: Any?, property: KProperty<*>): UserInfo {
            return sp.decodeParcelable("userInfo1", UserInfo::class.java, UserInfo("", "", false, false))!!
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: UserInfo) {
            sp.encode("userInfo1", value)
        }
    }
}
