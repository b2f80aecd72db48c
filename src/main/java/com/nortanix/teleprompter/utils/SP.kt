/*
 * MMKV-backed storage for the logged-in user and profile; every property read decodes from the
 * default instance and every write encodes straight back, so no value is held in memory.
 */
package com.nortanix.teleprompter.utils

import android.os.Parcelable
import com.nortanix.teleprompter.bean.User
import com.nortanix.teleprompter.bean.UserInfo
import com.tencent.mmkv.MMKV
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * @description MMKV
 */
object SP {
    /**
     * Created on first use, so MMKV.initialize must have run before anything reads SP.
     */
    val sp by lazy {
        MMKV.defaultMMKV()
    }

    var user: User by object : ReadWriteProperty<Any?, User> {

        override fun getValue(thisRef: Any?, property: KProperty<*>): User {
            // A missing entry decodes to the blank default User.
            return sp.decodeParcelable("user", User::class.java, User("", ""))!!
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: User) {
            // Encoding replaces the whole stored object, so a partial change must be written as a
            // full copy.
            sp.encode("user", value)
        }
    }

    var userInfo: UserInfo by object : ReadWriteProperty<Any?, UserInfo> {

        override fun getValue(thisRef: Any?, property: KProperty<*>): UserInfo {
            // Stored under its own key, separate from the property name; a missing entry gives a
            // UserInfo with blank strings and both flags false.
            return sp.decodeParcelable("userInfo1", UserInfo::class.java, UserInfo("", "", false, false))!!
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: UserInfo) {
            sp.encode("userInfo1", value)
        }
    }
}

/**
 * 通过传递key值定义数据存储key 以及 默认值
 * 在类实例上看到效果如：
 * switch = MMKV.default().parcelable<Bean>("switch", null)
 * ...
 * val aa = Bean()
 * switch = aa //存储为 "switch" =给定的 aa 实例
 * var cc = switch //获取 "switch" 对应 存储的内容
 */
inline fun <reified T : Parcelable> MMKV.parcelable(
    key: String? = null,
    defaultValue: T? = null
) = object : ReadWriteProperty<Any, T> {

    // 重写属性的 getter 方法
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        // With a null key the property name is the storage key, so renaming the property loses its
        // stored value.
        return decodeParcelable(key ?: property.name, T::class.java,defaultValue)
    }

    // 重写属性的 setter 方法
    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        // Same key rule as getValue, so reads and writes hit one entry.
        encode(key ?: property.name, value)
    }
}
