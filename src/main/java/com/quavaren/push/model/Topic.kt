package com.quavaren.push.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A push topic. [confirmedSubscribed] (column subscribed) is the state the hub confirmed,
 * [isSubscribed] (column pending_subscribed) the state asked for, and [pending] whether the two
 * differ.
 */
@Entity(tableName = "topics")
@JsonClass(generateAdapter = true)
data class Topic(
    @PrimaryKey @ColumnInfo(name = "topic_id") @Json(name = "topic_id") val topicId: String,
    val name: String,
    @ColumnInfo(name = "sort_order") @Json(name = "sort_order") val sortOrder: Int = 0,
    @ColumnInfo(name = "subscribed") @Json(name = "subscribed") val confirmedSubscribed: Boolean = false,
    @ColumnInfo(name = "pending_subscribed") @Json(ignore = true) val isSubscribed: Boolean = confirmedSubscribed,
    @Json(ignore = true) val pending: Boolean = false
) {
    /** The copy that asks for [subscribed]. */
    fun withSubscribed(subscribed: Boolean) = copy(isSubscribed = subscribed, pending = subscribed != confirmedSubscribed)
}
