/*
 * Parcelable record for one indexed text. Each nullable number is stored as a presence flag
 * followed by the value. writeToParcel and Creator.createFromParcel must walk the fields in the
 * same order, and CREATOR exposes the creator where Android looks for it.
 */
package com.nortanix.teleprompter.bean

import android.os.Parcel
import android.os.Parcelable

data class PagerIndex(
    val content: String?,
    val createtime: Long?,
    val id: Int?,
    val title: String?,
    val total_number: Int?, // 总字数
    val type: Int?,
    val type_text: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The field order here must match the argument order in createFromParcel exactly.
        parcel.writeString(content)
        // For example, a null createtime writes only Int 0, and the reader sees 0 and yields null
        // without reading a Long.
        if (createtime != null) {
            parcel.writeInt(1)
            parcel.writeLong(createtime)
        } else {
            parcel.writeInt(0)
        }
        if (id != null) {
            parcel.writeInt(1)
            parcel.writeInt(id)
        } else {
            parcel.writeInt(0)
        }
        // Strings are written directly because writeString accepts null.
        parcel.writeString(title)
        if (total_number != null) {
            parcel.writeInt(1)
            parcel.writeInt(total_number)
        } else {
            parcel.writeInt(0)
        }
        if (type != null) {
            parcel.writeInt(1)
            parcel.writeInt(type)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(type_text)
    }

    class Creator : Parcelable.Creator<PagerIndex> {
        override fun createFromParcel(parcel: Parcel): PagerIndex {
            return PagerIndex(
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readLong() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PagerIndex?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PagerIndex> = Creator()
    }
}
