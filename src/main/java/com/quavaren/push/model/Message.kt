/*
 * Writes and reads the four fields through a Parcel, so a Message can ride in an Intent extra. The
 * write order and the read order must match exactly.
 */
package com.quavaren.push.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A push message. It travels in an Intent extra, so it is Parcelable.
 */
data class Message(
    val id: String,
    val body: String?,
    val linkUrl: String?,
    val mediaUrl: String?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(body)
        dest.writeString(linkUrl)
        dest.writeString(mediaUrl)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Message> {
            // Reads in the order writeToParcel wrote. A null id comes back as an empty string,
            // because id is non-null.
            override fun createFromParcel(source: Parcel) =
                Message(source.readString().orEmpty(), source.readString(), source.readString(), source.readString())

            override fun newArray(size: Int) = arrayOfNulls<Message>(size)
        }
    }
}
